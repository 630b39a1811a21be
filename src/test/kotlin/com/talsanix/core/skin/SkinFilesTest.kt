/*
 * Checks SkinFiles. validateSkin accepts only PNGs of 64x64 or 64x32, hasBody tells a full skin
 * from a head-only one, and detectModel picks ALEX from a transparent slim-arm strip. validateCape
 * accepts 64x32, its whole multiples and 22x17. The png, slim and headOnly helpers here are also
 * used by the other skin tests.
 */
package com.talsanix.core.skin

import com.talsanix.core.model.SkinModel
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** A PNG of [w]×[h] in [dir], opaque where [paint] says so, transparent elsewhere. */
fun png(dir: Path, w: Int, h: Int, name: String = "${w}x$h.png", paint: (Int, Int) -> Boolean = { _, _ -> true }): Path {
    // A new TYPE_INT_ARGB image starts fully transparent, so pixels that paint skips stay
    // transparent. Painted pixels get an opaque colour that varies with x.
    val img = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
    for (y in 0 until h) for (x in 0 until w) if (paint(x, y)) img.setRGB(x, y, 0xFF336699.toInt() + x)
    return dir.resolve(name).also { ImageIO.write(img, "png", it.toFile()) }
}

/**
 * Returns true everywhere except x 54 to 55 and y 20 to 31. That transparent strip is what makes a
 * 64x64 skin read as ALEX.
 */
fun slim(x: Int, y: Int) = x !in 54..55 || y !in 20..31
/**
 * Paints only rows 0 to 15, which leaves the body empty.
 */
fun headOnly(@Suppress("UNUSED_PARAMETER") x: Int, y: Int) = y < 16

class SkinFilesTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `skins are 64x64 or 64x32 PNGs, with their body and model told`() {
        val full = SkinFiles.validateSkin(png(dir, 64, 64))
        assertTrue(SkinFiles.hasBody(full))
        assertEquals(SkinModel.STEVE, SkinFiles.detectModel(full))
        assertEquals(SkinModel.ALEX, SkinFiles.detectModel(SkinFiles.validateSkin(png(dir, 64, 64, "s.png", ::slim))))
        // A 64x32 skin reads as STEVE even with the slim strip left transparent.
        val legacy = SkinFiles.validateSkin(png(dir, 64, 32, paint = ::slim))
        assertEquals(SkinModel.STEVE, SkinFiles.detectModel(legacy))
        assertFalse(SkinFiles.hasBody(SkinFiles.validateSkin(png(dir, 64, 64, "h.png", ::headOnly))))
        for ((w, h) in listOf(64 to 48, 32 to 32, 128 to 128))
            assertFailsWith<IllegalArgumentException> { SkinFiles.validateSkin(png(dir, w, h)) }
        // These are JPEG bytes under a .png name, so the check goes by the content and not the
        // file name.
        val jpeg = dir.resolve("j.png").also { ImageIO.write(BufferedImage(64, 64, 1), "jpg", it.toFile()) }
        assertEquals("The skin must be a PNG image.", assertFailsWith<IllegalArgumentException> { SkinFiles.validateSkin(jpeg) }.message)
        // Keeps only the first 40 bytes of a valid PNG, so the image cannot be read.
        val cut = dir.resolve("cut.png").also { Files.write(it, Files.readAllBytes(png(dir, 64, 64)).copyOf(40)) }
        assertFailsWith<IllegalArgumentException> { SkinFiles.validateSkin(cut) }
    }

    @Test
    fun `capes are 64x32, a whole multiple of it, or 22x17`() {
        for ((w, h) in listOf(64 to 32, 128 to 64, 22 to 17)) SkinFiles.validateCape(png(dir, w, h))
        // 96x48 is 1.5 times 64x32 and 32x16 is half of it, so neither is a whole multiple.
        for ((w, h) in listOf(64 to 64, 96 to 48, 100 to 50, 32 to 16))
            assertFailsWith<IllegalArgumentException> { SkinFiles.validateCape(png(dir, w, h)) }
    }
}
