// Stand-in for the lite version's ad banner: a plain placeholder view, no ad service.
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

public class AdPlaceholder extends TextView {
    public AdPlaceholder(Context context) {
        super(context);
        setText("Ad");
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.LTGRAY);
    }
}
