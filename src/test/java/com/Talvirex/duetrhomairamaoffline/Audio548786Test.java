package com.Talvirex.duetrhomairamaoffline;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio548786Test {
    private ScreenHarness h;
    private Audio548786 screen;

    @Before
    public void setUp() throws Exception {
        h = new ScreenHarness();
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        screen = h.open(Audio548786.class).get();
    }

    @After
    public void tearDown() {
        h.stop();
    }

    @Test
    public void opens() throws Exception {
        System.out.println(ScreenHarness.describe(screen));
    }
}
