// Stand-in for the push-notification service's Application base class (outside code). This app
// receives no pushes, so it is a plain android.app.Application.
package com.pelvodor.atha;

import android.app.Application;

public class AirBopApplication extends Application {
}
