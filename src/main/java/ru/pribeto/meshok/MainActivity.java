package ru.pribeto.meshok;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * The photo step: a photo of each side is picked, then Recognize opens ResultActivity with them.
 * A missing photo is not checked here; MainService reports it.
 */
public class MainActivity extends AppCompatActivity {
    private final String[] mPhotos = new String[2];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.btnSide1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickPhoto(ResultActivity.SIDE1);
            }
        });
        findViewById(R.id.btnSide2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickPhoto(ResultActivity.SIDE2);
            }
        });
        findViewById(R.id.btnRecognize).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle request = new Bundle();
                request.putStringArray("photos", mPhotos.clone());
                startActivity(new Intent(getBaseContext(), ResultActivity.class)
                        .putExtra(ResultActivity.TAG_REQUEST, request));
            }
        });
    }

    //Выбор фото стороны: код запроса - номер стороны
    private void pickPhoto(int side) {
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), side);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null && data.getData() != null)
            mPhotos[requestCode] = data.getData().toString();
    }
}
