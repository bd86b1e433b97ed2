// Stand-in for the LINE Login SDK, which no registry here serves: a sign-in service is not
// rebuilt. Scope names a permission the login asks for.
package com.linecorp.linesdk;

public class Scope {
    public static final Scope PROFILE = new Scope("profile");

    private final String code;

    public Scope(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
