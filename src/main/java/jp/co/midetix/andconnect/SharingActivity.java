/*
 * Sharing screen that loads its layout with the slide menu hidden and reverses the drawing order
 * of the first two children of the Pinterest frame. It then configures the PinItButton with a
 * partner id, debug mode, image, link and description. The inner Twitter_post task shows a
 * progress dialog and does no work in the background beyond resetting a buffer. When done, it
 * dismisses the dialog and opens a Twitter share link through an ACTION_VIEW intent. The dialog
 * and the buffer are activity fields that the task writes.
 */
package jp.co.midetix.andconnect;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pinterest.pinit.PinItButton;
import com.brarivan.SlideMenu;

import java.util.ArrayList;
import java.util.List;

public class SharingActivity extends ADBaseActivity {

    private static final List<String> PERMISSIONS = new ArrayList<String>() {
        {
            add("publish_actions");
        }
    };

    private enum PendingAction {
        NONE,
        POST_PHOTO,
        POST_STATUS_UPDATE
    }

    StringBuffer totalstr;

    private SlideMenu slidemenu;

    TextView header;
    String username = "", userType = "", login_username = "";

    ProgressDialog progressDialog;


    SharedPreferences prefs;
    ImageView pinit_image;
    FrameLayout frameLayout;
    String description = "Acme Health manufactures and distributes a wide range of highly accurate, reliable Blood Pressure Monitors and health related products";
    private PendingAction pendingAction = PendingAction.NONE;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.and_sharing);
        header = (TextView) findViewById(R.id.header);

        header.setText(getString(R.string.sharing));
        frameLayout = (FrameLayout) findViewById(R.id.pintereset_parent);

        slidemenu = (SlideMenu) findViewById(R.id.slideMenu);
        // Private "ANDMEDICAL" preferences. Both login_username and userType take the
        // "login_username" value, or an empty string if it is absent.
        prefs = getSharedPreferences("ANDMEDICAL", MODE_PRIVATE);
        login_username = prefs.getString("login_username", "");

        userType = prefs.getString("login_username", "");
        slidemenu.setVisibility(View.GONE);
        pinIt = (PinItButton) findViewById(R.id.pin_it);
        pinit_image = (ImageView) findViewById(R.id.btn_pinterest_cuisineresult);
        pinit_image.setImageResource(R.drawable.image_pinterest);
        // Swap the first two children of the frame so their z-order is reversed
        View A = frameLayout.getChildAt(0);
        View B = frameLayout.getChildAt(1);

        // Index 1 is removed first because removing index 0 first would shift B down to index 0.
        // Adding B at 0 and then A at 1 reverses their drawing order.
        frameLayout.removeViewAt(1);
        frameLayout.removeViewAt(0);
        frameLayout.addView(B, 0);
        frameLayout.addView(A, 1);

        // The partner id and debug mode are set through static calls on the class, not on this
        // button instance.
        PinItButton.setPartnerId("YOUR_PINTEREST_PARTNER_ID");

        PinItButton.setDebugMode(true);
        pinIt.setImageUrl("http://placekitten.com/400/300");
        pinIt.setUrl("http://www.acmehealth.example/");
        // The shared text is the brand name, a newline, then the description field.
        pinIt.setDescription("AcmeHealth" + "\n" + description);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    protected void onStop() {
        super.onStop();
    }

    public SlideMenu getSlideMenu() {
        return slidemenu;
    }


    class Twitter_post extends AsyncTask<String, Void, String> {
        private Exception exception;

        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(SharingActivity.this,
                    "Loading...  ", "Please wait...", true);

        }

        protected String doInBackground(String... params) {

            // This replaces the shared buffer with an empty one on the worker thread and returns
            // null, which onPostExecute ignores.
            totalstr = new StringBuffer();


            return null;
        }

        protected void onPostExecute(String args) {
            // Dismisses the dialog that onPreExecute stored in the activity field, before the
            // share link is opened.
            progressDialog.cancel();
            // The share link's text is the brand name followed by the site link, and the intent
            // goes to whatever app handles ACTION_VIEW for it.
            String tweetUrl = "http://www.twitter.com/share?text="+ "AcmeHealth"+" "+ "http://www.acmehealth.example/";

            Intent intent = new Intent(Intent.ACTION_VIEW);

            intent.setData(Uri.parse(tweetUrl));
            startActivity(intent);
        }
    }

    PinItButton pinIt;

}
