/*
 * Validates skin and cape PNG files and inspects skin pixels. readPng checks the signature and
 * decodes the image. validateSkin and validateCape then check its dimensions, and hasBody and
 * detectModel read the alpha of a decoded image. Every failure surfaces as an
 * IllegalArgumentException whose message can be shown to the player.
 */
package com.talsanix.core.skin

import com.talsanix.core.model.SkinModel
import java.awt.image.BufferedImage
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO

/**
 * Checks on skin and cape textures before they are kept or worn.
 *
 * Every refusal is an IllegalArgumentException whose message can be shown to the player as is.
 */
object SkinFiles {

    /** The first eight bytes of every PNG file. */
    private val PNG_SIGNATURE = byteArrayOf(
        0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(),
        0x0D, 0x0A, 0x1A, 0x0A,
    )

    /**
     * A skin is always 64 pixels wide, and either 64 or 32 pixels high.
     */
    private const val SKIN_WIDTH = 64
    private const val SKIN_HEIGHT = 64
    private const val LEGACY_SKIN_HEIGHT = 32

    // The head and its hat layer fill the top 16 rows of a skin; the body, arms and legs are below.
    private const val HEAD_ROWS = 16

    // In a 64×64 skin the right arm's front, side and back faces run across x 40..55 from y 20 to 31.
    // A slim (Alex) arm is one pixel narrower on the front and on the back, so its faces end at
    // x 53 and the two columns 54..55 stay empty.
    private val SLIM_GAP_X = 54..55
    private val SLIM_GAP_Y = 20..31

    // Capes are 64×32, or a whole multiple of it for HD capes (128×64, 256×128, ...); the old
    // 22×17 layout is still accepted.
    private const val CAPE_WIDTH = 64
    private const val CAPE_HEIGHT = 32
    private const val MAX_CAPE_SCALE = 16
    private const val LEGACY_CAPE_WIDTH = 22
    private const val LEGACY_CAPE_HEIGHT = 17

    /** Decodes [path] as a skin: a PNG of 64×64, or the older 64×32 layout. */
    fun validateSkin(path: Path): BufferedImage {
        val image = readPng(path, "skin")
        require(image.width == SKIN_WIDTH && (image.height == SKIN_HEIGHT || image.height == LEGACY_SKIN_HEIGHT)) {
            "A skin must be 64×64 or 64×32 pixels; this one is ${image.width}×${image.height}."
        }
        return image
    }

    /** Decodes [path] as a cape: a PNG of 64×32 or a whole multiple of it, or the old 22×17. */
    fun validateCape(path: Path): BufferedImage {
        val image = readPng(path, "cape")
        // Integer division picks the candidate scale from the width, and then both sides must
        // match it. For example, 128×64 gives scale 2 and passes, while 130×64 also gives 2 but
        // fails the width check.
        val scale = image.width / CAPE_WIDTH
        // A width under 64 gives scale 0, so such a cape can only pass as the legacy size. A cape
        // wider than 16 × 64 = 1024 pixels is refused.
        val scaled = scale in 1..MAX_CAPE_SCALE &&
            image.width == CAPE_WIDTH * scale && image.height == CAPE_HEIGHT * scale
        val legacy = image.width == LEGACY_CAPE_WIDTH && image.height == LEGACY_CAPE_HEIGHT
        require(scaled || legacy) {
            "A cape must be 64×32 pixels (or 128×64, 256×128 and so on); this one is ${image.width}×${image.height}."
        }
        return image
    }

    /**
     * Whether the texture draws anything below the head. A head-only texture (the kind used for
     * player heads) has visible pixels only in the head and hat rows at the top.
     */
    fun hasBody(image: BufferedImage): Boolean {
        // Scans every row from 16 down across the full width. A 64×32 image still has rows 16 to
        // 31 to check, while an image 16 rows high or less never has a body.
        for (y in HEAD_ROWS until image.height) {
            for (x in 0 until image.width) {
                if (!transparent(image, x, y)) return true
            }
        }
        return false
    }

    /**
     * ALEX when the columns a classic arm would fill but a slim one leaves empty are fully
     * transparent; STEVE otherwise, and always for the 64×32 layout, which has no slim form.
     */
    fun detectModel(image: BufferedImage): SkinModel {
        // Only the 64×64 layout has the slim arm gap, so every other size is reported as classic.
        if (image.width != SKIN_WIDTH || image.height != SKIN_HEIGHT) return SkinModel.STEVE
        // The gap holds 2 × 12 = 24 pixels; a single visible pixel among them makes the skin
        // classic.
        val gapEmpty = SLIM_GAP_Y.all { y -> SLIM_GAP_X.all { x -> transparent(image, x, y) } }
        return if (gapEmpty) SkinModel.ALEX else SkinModel.STEVE
    }

    /** Reads [path] after checking it starts like a PNG; [what] names the texture in messages. */
    private fun readPng(path: Path, what: String): BufferedImage {
        // At most eight bytes are read; a shorter file gives a shorter array and fails the
        // signature check.
        val head = Files.newInputStream(path).use { it.readNBytes(PNG_SIGNATURE.size) }
        require(head.contentEquals(PNG_SIGNATURE)) { "The $what must be a PNG image." }
        // A file that starts like a PNG but is cut short or damaged fails to decode; that is a bad
        // file, not a disk problem, so it is reported the same way as the other refusals.
        val image = try {
            ImageIO.read(path.toFile())
        } catch (e: IOException) {
            throw IllegalArgumentException("The $what PNG is damaged and can't be read.", e)
        }
        // ImageIO.read returns null when no registered reader accepts the data, and that case is
        // reported like a decoding failure.
        return requireNotNull(image) { "The $what PNG is damaged and can't be read." }
    }

    /** Pixels of an image without an alpha channel always read as opaque. */
    private fun transparent(image: BufferedImage, x: Int, y: Int): Boolean =
        (image.getRGB(x, y) ushr 24) == 0
}
