package com.ralbevia.tmu.activity;

import android.app.Activity;

// Placeholder so the app compiles; its issue gives it its behaviour.
public class Login extends Activity {
}
