/*
 * Builds a screen whose whole content is one text view showing the score.
 */
package co.garlador.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The host app's screen: a view worth recording.
 */
public class ExampleActivity extends Activity {
    /**
     * Package-visible so the host test can record this view and change its text.
     */
    TextView scoreView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scoreView = new TextView(this);
        scoreView.setText("Score: 0");
        setContentView(scoreView);
    }
}
