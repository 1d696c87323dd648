/*
 * Shows the about screen, opened from MainActivity's about button. onCreate inflates the layout,
 * lets ButterKnife fill layout_title_bar, then reuses the shared title bar: its first child
 * becomes a home icon that closes the screen, and every later child is removed. Closing by that
 * icon or by back plays the same exit animations, the reverse of the ones MainActivity plays when
 * opening this screen. onClick maps three button ids to view intents for external pages.
 */
package tw.com.teltenix.rs232toble;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Bind;
import butterknife.ButterKnife;

public class ActivityAbout extends AppCompatActivity implements View.OnClickListener {
    
    @Bind(R.id.layout_title_bar)LinearLayout layout_title_bar;
    
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // Must run after setContentView so that layout_title_bar is filled; the lines below
        // dereference it.
        ButterKnife.bind(this);
        
        ((ImageView)layout_title_bar.getChildAt(0)).setImageResource(R.drawable.rs232_home);
        // Keep only the first child (home button) in the title bar
        for (int i = layout_title_bar.getChildCount() - 1; i >= 1; i--) {
            // Removing from the highest index down keeps the indices still to be visited valid;
            // with four children, indices 3, 2 and 1 go and index 0 stays.
            layout_title_bar.removeViewAt(i);
        }
        layout_title_bar.getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.fade_in_half, R.anim.slide_out_from_left_to_right);
            }
        });
        
    }
    
    @Override public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in_half, R.anim.slide_out_from_left_to_right);
    }
    
    /**
     * Each page opens through ACTION_VIEW, so the system picks the app that handles the link; any
     * other id does nothing.
     */
    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_fanspage:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExamplePage")));
                break;
            case R.id.button_twitter:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/example_account")));
                break;
            case R.id.button_google:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/000000000000000000000")));
                break;
        }
    }
}
