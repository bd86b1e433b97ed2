// Stand-in for the LINE Login SDK, which no registry here serves: a sign-in service is not
// rebuilt. The intent asks the LINE app for a login with the channel id and scopes.
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.Scope;

import java.util.ArrayList;

public class LineLoginApi {
    private static final String LINE_APP_PACKAGE = "jp.naver.line.android";

    public static Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
        ArrayList<String> scopes = new ArrayList<String>();
        for (Scope scope : params.getScopes())
            scopes.add(scope.getCode());
        return new Intent(LINE_APP_PACKAGE + ".LOGIN")
                .setPackage(LINE_APP_PACKAGE)
                .putExtra("channelId", channelId)
                .putStringArrayListExtra("scopes", scopes);
    }
}
