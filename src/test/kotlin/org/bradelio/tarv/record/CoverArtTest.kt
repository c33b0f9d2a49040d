/*
 * Checks CoverArt.lookup's choice between the two catalogues' answers, and checks which content
 * CoverArt.download keeps. Before each test, local catalogue servers are started with the JVM's
 * configured trust store and its password.
 */
package org.bradelio.tarv.record

import java.io.File
import org.bradelio.tarv.stubs.CoverArtStandIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Cover and year lookup against the iTunes/Deezer stand-in (stubs/covers/catalogue.tsv). */
@RunWith(RobolectricTestRunner::class)
class CoverArtTest {
    @Before fun servers() {
        CoverArtStandIn.start(File(System.getProperty("javax.net.ssl.trustStore")), System.getProperty("javax.net.ssl.trustStorePassword"))
    }

    /**
     * When both catalogues match, the iTunes result wins and carries its year.
     */
    @Test(timeout = 60_000) fun itunesMatchComesFirstWithItsLargeCoverAndYear() {
        // Deezer knows this track too.
        assertEquals(CoverArt.Match("https://itunes.apple.com/art/amber/600x600bb.jpg", "2018", "itunes"),
            CoverArt.lookup("The Velvet Hours", "Midnight Signal"))
    }

    /**
     * A Deezer match carries no year.
     */
    @Test(timeout = 60_000) fun deezerIsAskedWhenItunesHasNoMatch() {
        assertEquals(CoverArt.Match("https://api.deezer.com/art/teal/1000x1000.png", null, "deezer"),
            CoverArt.lookup("Ondine Vale", "Copper Skies"))
    }

    @Test(timeout = 60_000) fun resultsBelowTheScoreThresholdAreRejected() {
        // Both catalogues answer with "The Velvet Hours - Midnight Signal", which scores about 0.56 here.
        assertNull(CoverArt.lookup("Velvet", "Signal"))
    }

    @Test(timeout = 60_000) fun downloadKeepsOnlyJpegOrPng() {
        // PNG bytes come back unchanged, while a JSON search response is not an image and gives
        // null.
        assertArrayEquals(File("stubs/covers/teal.png").readBytes(), CoverArt.download("https://api.deezer.com/art/teal/500x500.png"))
        assertNull(CoverArt.download("https://itunes.apple.com/search?media=music&entity=song&limit=6&term=northern+static"))
    }
}
