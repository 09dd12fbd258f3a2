// Stand-in for com.google.android.recaptcha.RecaptchaTasksClient of the reCAPTCHA Enterprise Android SDK
// (not served by any registry here): gives a token for an action.
package com.google.android.recaptcha;

import com.google.android.gms.tasks.Task;

public interface RecaptchaTasksClient {
    Task<String> executeTask(RecaptchaAction action);
}
