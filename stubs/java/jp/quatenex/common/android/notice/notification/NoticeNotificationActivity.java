/*
 * Stand-in for the notice service SDK (see LineNotice): the screen that shows notices, each title
 * over its text. A tap closes it.
 */
package jp.quatenex.common.android.notice.notification;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class NoticeNotificationActivity extends Activity {

    public static final String EXTRA_TITLES = "noticeTitles";

    public static final String EXTRA_BODIES = "noticeBodies";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String[] titles = getIntent().getStringArrayExtra(EXTRA_TITLES);
        String[] bodies = getIntent().getStringArrayExtra(EXTRA_BODIES);
        StringBuilder text = new StringBuilder();
        for (int i = 0; titles != null && i < titles.length; i++) {
            text.append(titles[i]).append("\n\n").append(bodies[i]).append("\n\n");
        }

        TextView view = new TextView(this);
        view.setText(text.toString().trim());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setContentView(view);
    }
}
