// Stand-in for the SMS SDK host's application base class (not served by any registry here):
// the app's Application extends it; it adds nothing to android.app.Application.
package com.mob;

import android.app.Application;

public class MobApplication extends Application {
}
