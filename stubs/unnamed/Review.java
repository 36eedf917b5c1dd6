// Stand-in for the store's in-app review: it takes the request and shows nothing.
package unnamed;

public final class Review {
    public static void request() {
    }
}
