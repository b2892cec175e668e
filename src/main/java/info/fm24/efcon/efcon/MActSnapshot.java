package info.fm24.efcon.efcon;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;

/**
 * The camera is a device: this hands over to the camera app, keeps the returned proof photo in
 * AppGlobal.imgBeweis and uploads it as JPEG.
 */
public class MActSnapshot extends AppCompatActivity {

    static final int REQUEST_PHOTO = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK && data != null) {
            AppGlobal myApp = (AppGlobal) getApplication();
            myApp.imgBeweis = (Bitmap) data.getExtras().get("data");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            myApp.imgBeweis.compress(Bitmap.CompressFormat.JPEG, 90, bos);
            myApp.csc.sendFileToEFCON(bos.toByteArray());
        }
        finish();
    }
}
