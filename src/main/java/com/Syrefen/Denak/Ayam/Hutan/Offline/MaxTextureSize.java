/*
 * Shares a width and height through two package-wide static fields.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

/**
 * The largest bitmap the GPU takes, recorded by MaxTextureSizeLinearLayout on its first
 * hardware-accelerated draw; 0 until then.
 */
final class MaxTextureSize {
    static int width;
    static int height;
}
