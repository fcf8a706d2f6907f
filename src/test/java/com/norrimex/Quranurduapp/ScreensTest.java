package com.norrimex.Quranurduapp;

import android.app.Activity;

import java.util.Arrays;
import java.util.List;

public class ScreensTest {
    @SuppressWarnings("unchecked")
    static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audioplayer.class,
            Audioplayer_1591185967_4225d4c019.class, Audioplayer_1591185967_c268ac1d28.class,
            Audioplayer_1591880767_96988fe242.class, Audioplayer_1591881769_412f187bdb.class);
}
