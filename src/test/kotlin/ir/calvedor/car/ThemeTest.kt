package ir.calvedor.car

import androidx.lifecycle.ViewModelProvider
import ir.calvedor.car.stubs.StubApiServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.awt.image.BufferedImage
import java.net.URI
import javax.imageio.ImageIO

/**
 * Real pixels need native graphics, which Robolectric runs in a sandbox of its own, with its own
 * copy of TestServer: the API stand-in is started here only when no other sandbox holds its port,
 * and stopped again at the end; the driver signs in by password, which needs no SMS code.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ThemeTest {
    @Before
    fun fresh() {
        freshApp()
    }

    private fun AppDriver.shot(): BufferedImage = ImageIO.read(png("theme"))

    private fun AppDriver.pick(option: String) {
        click("تنظیمات", exact = true)
        waitForText("تنظیمات ضبط")
        click("ظاهر و داشبورد")
        click(option)
        click("بستن", exact = true)
    }

    private fun brightness(rgb: Int) = (rgb shr 16 and 0xFF) + (rgb shr 8 and 0xFF) + (rgb and 0xFF)

    private fun BufferedImage.count(rgb: Int) = (0 until height).sumOf { y -> (0 until width).count { getRGB(it, y) == rgb } }

    @Test
    fun darkThemeDarkensTheScreenAndAnAccentShowsAtOnce() {
        val own = runCatching { StubApiServer().start(URI(BuildConfig.API_BASE_URL).port).apply { printRequests = false } }.getOrNull()
        try {
            val app = AppDriver.launch()
            app.unlock()
            app.waitForText("ورود به داشبورد")
            app.click("ورود به داشبورد")
            app.waitForText("ورود به حساب")
            ViewModelProvider(app.activity)[CarViewModel::class.java].run {
                setUsername("ali")
                setPassword("ali-pass-1")
                login()
            }
            app.waitForText("پورت‌ها و رویدادهای منتخب")
            val light = app.shot()
            val x = light.width / 2

            app.pick("تیره")
            val dark = app.shot()
            assertTrue(brightness(dark.getRGB(x, 2)) < brightness(light.getRGB(x, 2)) / 2)

            // The red accent's dark-theme primary (icons, the connection label) shows as soon as it is picked.
            val red = 0xFFFF8A80.toInt()
            assertEquals(0, dark.count(red))
            app.pick("قرمز")
            val reds = app.shot().count(red)
            println("ThemeTest: ${brightness(light.getRGB(x, 2))} -> ${brightness(dark.getRGB(x, 2))}, red pixels $reds")
            assertTrue(reds > 20)
        } finally {
            own?.down()
        }
    }
}
