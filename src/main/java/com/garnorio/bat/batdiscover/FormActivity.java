/*
 * Collects one customer's details on screen and turns them into a ClassCustomers record. onCreate
 * records the start time, reads latitude and longitude from the starting intent and fills the
 * district spinner from ModelDistricts. The photo button hands off to the camera, and its
 * thumbnail comes back through onActivityResult as PNG bytes in the photo field. Next reads every
 * EditText at the moment of the press and maps the chosen district title to its id. It then stores
 * the record through ModelCustomers.InsertCurrentCustomer and passes the returned id and the start
 * time to BoxActivity.
 */
package com.garnorio.bat.batdiscover;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import customclasses.ClassCustomers;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;

import models.ModelCustomers;
import models.ModelDistricts;

/**
 * The customer's form and photo. Next stores them as the current customer and opens BoxActivity;
 * the form stays open below it, so Back returns here.
 */
public class FormActivity extends AppCompatActivity {

    /**
     * Request code that ties the camera launch to onActivityResult; results carrying any other
     * code are ignored there.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;

    Context context;
    ModelDistricts modelDistricts;
    Spinner district;
    ImageView photoView;
    /**
     * PNG bytes of the camera's thumbnail, or an empty array while no photo was taken.
     */
    byte[] photo;
    String latitude, longitude;
    /**
     * Milliseconds since the epoch when onCreate ran; it is not saved in the instance state, so a
     * recreated activity starts this clock again.
     */
    long start_time;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);

        context = this;
        start_time = Calendar.getInstance().getTimeInMillis();
        // Starts empty rather than null, so a customer with no photo is stored with zero bytes.
        photo = new byte[0];
        // Must exist before InitializeOnScreenElements runs, because that method fills the spinner
        // from it.
        modelDistricts = new ModelDistricts(context);

        InitializeIntentValues();
        InitializeOnScreenElements();
    }

    private void InitializeIntentValues() {
        Intent intent = getIntent();
        latitude = intent.getStringExtra("latitude");
        longitude = intent.getStringExtra("longitude");
    }

    private void InitializeOnScreenElements() {
        district = findViewById(R.id.district);
        // The spinner shows whatever GetDistricts returns, and Next later turns the selected item
        // back into an id by its text.
        district.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, modelDistricts.GetDistricts()));
        photoView = findViewById(R.id.photo);
        findViewById(R.id.take_photo).setOnClickListener(new TakePhotoOnClickListener());
        findViewById(R.id.next_button).setOnClickListener(new NextOnClickListener());
    }

    private String GetText(int id) {
        return ((EditText) findViewById(id)).getText().toString();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera, or a result without extras, leaves any earlier photo in place.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            Bitmap bitmap = (Bitmap) data.getExtras().get("data");
            if (bitmap != null) {
                photoView.setImageBitmap(bitmap);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 100 has no effect; FormActivityTest
                // decodes these bytes back to the thumbnail's width.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                photo = stream.toByteArray();
            }
        }
    }

    private class TakePhotoOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_IMAGE_CAPTURE);
        }
    }

    private class NextOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The uploads send district as district_id, so the chosen title's server id is kept.
            String title = String.valueOf(district.getSelectedItem());
            // The record id is passed as 0, and the three trailing values are a zero and two empty
            // strings; only the typed fields, the district id, the photo and the intent's
            // coordinates carry data at this point.
            ClassCustomers customer = new ClassCustomers(0, GetText(R.id.full_name), GetText(R.id.facebook_name),
                    GetText(R.id.phone_number), GetText(R.id.reference_number), GetText(R.id.email),
                    String.valueOf(modelDistricts.GetDistrictByTitle(title)), GetText(R.id.dob), GetText(R.id.nid),
                    GetText(R.id.profession), GetText(R.id.institution), GetText(R.id.interests),
                    GetText(R.id.last_place), GetText(R.id.brand), photo, latitude, longitude, 0, "", "");

            // The id returned by the insert is the only link BoxActivity gets to this record.
            int id = new ModelCustomers(context).InsertCurrentCustomer(customer);
            Intent intent = new Intent(FormActivity.this, BoxActivity.class);
            intent.putExtra("id", id);
            intent.putExtra("start_time", start_time);
            startActivity(intent);
        }
    }
}
