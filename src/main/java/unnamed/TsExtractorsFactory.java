/*
 * Supplies extractors for transport streams. The no-argument form always returns one new
 * TsExtractor.
 */
package unnamed;

import android.net.Uri;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.ts.TsExtractor;

import java.util.List;
import java.util.Map;

public final class TsExtractorsFactory implements ExtractorsFactory {
    @Override
    public final Extractor[] createExtractors() {
        return new Extractor[] {new TsExtractor()};
    }

    @Override
    public Extractor[] createExtractors(Uri uri, Map<String, List<String>> map) {
        // This delegates to the interface's default, which builds on the no-argument form.
        return ExtractorsFactory.super.createExtractors(uri, map);
    }
}
