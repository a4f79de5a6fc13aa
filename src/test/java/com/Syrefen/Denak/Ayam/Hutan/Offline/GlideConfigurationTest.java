/*
 * Checks under Robolectric that the Glide modules declared in the app manifest choose ARGB_8888
 * decoding. A GlideBuilder subclass records every format passed to setDecodeFormat, and each
 * parsed module applies its options to that builder.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideFindsTheModuleInTheManifestAndDecodesArgb8888() {
        final List<DecodeFormat> formats = new ArrayList<>();
        GlideBuilder builder = new GlideBuilder(RuntimeEnvironment.getApplication()) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat format) {
                formats.add(format);
                return super.setDecodeFormat(format);
            }
        };
        for (GlideModule module : new ManifestParser(RuntimeEnvironment.getApplication()).parse()) {
            module.applyOptions(RuntimeEnvironment.getApplication(), builder);
        }
        // The list must hold exactly one PREFER_ARGB_8888. The test also fails if no module is
        // found, or if the format is set twice.
        assertEquals(List.of(DecodeFormat.PREFER_ARGB_8888), formats);
    }
}
