/*
 * Checked exception carrying optional message text, built by either constructor.
 */
package cc.tool;

public class PL2303Exception extends Exception {
    public PL2303Exception() {
        super();
    }

    public PL2303Exception(String s) {
        super(s);
    }
}
