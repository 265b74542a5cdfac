/*
 * Maps one input string to an output string through a single process call.
 */
package app.markdown;

public interface Transformer {
    String process(String input);
}
