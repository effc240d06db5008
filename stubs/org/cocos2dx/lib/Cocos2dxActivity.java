// Stand-in for the Cocos2d-x engine's activity, which a game's activity extends. Nothing more.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
}
