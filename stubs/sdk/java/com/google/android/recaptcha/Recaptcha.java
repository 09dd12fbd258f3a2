// Stand-in for com.google.android.recaptcha.Recaptcha of the reCAPTCHA Enterprise Android SDK (not served
// by any registry here): getTasksClient succeeds with a client whose tokens have the form
// "rc.<action>.<random UUID>" (e.g. "rc.login.3f2c..."), the form the backend stand-in accepts once each.
package com.google.android.recaptcha;

import android.app.Application;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Locale;
import java.util.UUID;

public final class Recaptcha {
    private Recaptcha() {
    }

    public static Task<RecaptchaTasksClient> getTasksClient(Application application, String siteKey) {
        Log.d("Recaptcha", "tasks client for site key " + siteKey);
        TaskCompletionSource<RecaptchaTasksClient> client = new TaskCompletionSource<>();
        client.setResult(action -> {
            TaskCompletionSource<String> token = new TaskCompletionSource<>();
            token.setResult("rc." + action.getAction().toLowerCase(Locale.ROOT) + "." + UUID.randomUUID());
            return token.getTask();
        });
        return client.getTask();
    }
}
