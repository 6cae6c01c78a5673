/*
 * Shows the reason the app could not connect, taken from the "CancelType" extra, and offers a
 * retry button that relaunches the app through its launch intent.
 */
package de.belrorel.tictactoeapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class NoConnection extends Activity
{

    TextView text;
    Button button_retryConnect;
    Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_connection);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);

        activity = NoConnection.this;

        text = (TextView) findViewById(R.id.text);
        button_retryConnect = (Button) findViewById(R.id.button_retryConnect);
        // The CancelType extra must be present, and both senders in Splash set it. Only
        // "NoInternetConnection" and "NoServerConnection" change the text; any other value keeps
        // the layout's default.
        if(getIntent().getStringExtra("CancelType").equals("NoInternetConnection")) {
            text.setText("No Internet Connection");
        } else if (getIntent().getStringExtra("CancelType").equals("NoServerConnection")) {
            text.setText("No Server Connection");
        }


        button_retryConnect.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Relaunches the app through its launch intent with CLEAR_TOP and finishes this
                // screen, so back does not return to it.
                Intent i = activity.getBaseContext().getPackageManager()
                        .getLaunchIntentForPackage( activity.getBaseContext().getPackageName() );
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(i);
                activity.finish();
            }
        });
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Relaunches the app whenever this screen comes back from the stopped state. Unlike the
        // retry button, it does not finish this screen.
        Intent i = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage( getBaseContext().getPackageName() );
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }
}
