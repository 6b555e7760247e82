package brinofen.stickermakerwhatsapp.Sub;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import brinofen.stickermakerwhatsapp.R;

/**
 * Exit screen. Starter_Activity opens it with the extra "Exit Dialog" = "Exit" after finishing
 * itself: Yes closes the app, No (or back) returns to Starter_Activity. Opened without that
 * request it goes straight back to Starter_Activity.
 */
public class Back_Activity extends AppCompatActivity {
    public static final String EXTRA_EXIT_DIALOG = "Exit Dialog";
    public static final String EXIT = "Exit";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!EXIT.equals(getIntent().getStringExtra(EXTRA_EXIT_DIALOG))) {
            returnToStarter();
            return;
        }
        setContentView(R.layout.activity_back_);

        Button btnExitYes = (Button) findViewById(R.id.btnExitYes);
        btnExitYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishAffinity();
            }
        });

        Button btnExitNo = (Button) findViewById(R.id.btnExitNo);
        btnExitNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToStarter();
            }
        });
    }

    @Override
    public void onBackPressed() {
        returnToStarter();
    }

    private void returnToStarter() {
        startActivity(new Intent(this, Starter_Activity.class));
        finish();
    }
}
