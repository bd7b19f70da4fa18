package com.dordalio.roadsidestore;

import androidx.appcompat.app.AppCompatActivity;

public class StoreKycActivity extends AppCompatActivity {
}
