// Stand-in for the app's decoder of the strings that it hides from a reader. By the project's
// rule no working decoder is written: decode returns the value unchanged.
package decoder;

public final class ScriptDecoder {
  private ScriptDecoder() {
  }

  public static String decode(String value) {
    return value;
  }
}
