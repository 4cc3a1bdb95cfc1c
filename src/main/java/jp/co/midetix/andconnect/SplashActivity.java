/*
 * Splash screen that sets up a title-less window with the splash layout. If a previous login name
 * is stored, it re-arms every reminder alarm through ReminderManager. It then starts LoginActivity
 * straight away without finishing itself. A Handler created in onCreate has its callbacks cleared
 * in onDestroy.
 */
package jp.co.midetix.andconnect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.co.midetix.andconnect.utilities.ADSharedPreferences;

public class SplashActivity extends Activity {


    private Handler splashHandler = null;


    protected void onCreate(Bundle savedInstanceState) {
    	Log.d("Sim", "enter the oncreate function for splashactivity");
        super.onCreate(savedInstanceState);
        // This must run before setContentView, because Android rejects window feature requests
        // once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.and_splash);
        
       
        splashHandler = new Handler();
        
        // アラームを設定し直す(前回ログインしたユーザーのリマインダー)
        if (!ADSharedPreferences.getString("login_username", "").isEmpty()) {
            ReminderManager.getInstance().setAllAlarms();
        }

        Log.d("Sim", "calling the login activity");
        // Login starts with no delay, and since this activity is not finished it stays in the back
        // stack.
        startActivity(new Intent(this,LoginActivity.class));
    
    }

    /**
     * Copies in chunks of up to 1024 bytes until read returns -1, writing only the count actually
     * read so a short last chunk adds no stale bytes. Neither stream is closed here.
     */
    private void copyFile(InputStream in, OutputStream out) 
    		throws IOException {
	    byte[] buffer = new byte[1024];
	    int read;
	    while((read = in.read(buffer)) != -1) {
	      out.write(buffer, 0, read);
	    }
	}

	protected void onDestroy() {
        super.onDestroy();
        splashHandler.removeCallbacksAndMessages(null);
    }
}
