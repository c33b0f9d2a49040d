/*
 * Fixed starter set of radio streams, built as a read-only list of RadioStation values. Every
 * entry sets a name, a stream URL, a codec label and a genre, and each codec label is either
 * lowercase "aac" or "mp3". Genres repeat across entries, for example two are Ambient, so genre
 * cannot serve as a unique key. Names are the only field meant for display as they stand.
 */
package org.bradelio.tarv.model

/**
 * As a Kotlin object, this is created once on first use and shared by every caller. No code here
 * changes the list after that.
 */
object SeedStations {
    /**
     * The eighteen entries keep their declared order, so anything that shows them in list order
     * shows them this way. Fourteen entries carry a favicon URL, while the first and the last
     * three leave it null, so code that draws icons must handle a missing image. Some URLs end in
     * a bare port and slash with no file name, so the codec label here is the only format hint for
     * those streams.
     */
    val stations: List<RadioStation> = listOf(
        RadioStation(
            name = "Radio Paradise — Main",
            url = "http://stream-uk1.radioparadise.com/aac-320",
            codec = "aac",
            genre = "Eclectic",
        ),
        RadioStation(
            name = "SomaFM Groove Salad",
            url = "https://ice5.somafm.com/groovesalad-128-mp3",
            codec = "mp3",
            genre = "Ambient",
            favicon = "https://api.somafm.com/img/groovesalad.jpg",
        ),
        RadioStation(
            name = "SomaFM Drone Zone",
            url = "https://ice4.somafm.com/dronezone-128-mp3",
            codec = "mp3",
            genre = "Ambient",
            favicon = "https://api.somafm.com/img/dronezone.jpg",
        ),
        RadioStation(
            name = "SomaFM Lush",
            url = "https://ice2.somafm.com/lush-128-mp3",
            codec = "mp3",
            genre = "Chill",
            favicon = "https://api.somafm.com/img/lush.jpg",
        ),
        RadioStation(
            name = "SomaFM Secret Agent",
            url = "https://ice6.somafm.com/secretagent-128-mp3",
            codec = "mp3",
            genre = "Lounge",
            favicon = "https://api.somafm.com/img/secretagent.jpg",
        ),
        RadioStation(
            name = "SomaFM Indie Pop Rocks",
            url = "https://ice6.somafm.com/indiepop-128-aac",
            codec = "aac",
            genre = "Indie",
            favicon = "https://api.somafm.com/img/indiepop.jpg",
        ),
        RadioStation(
            name = "SomaFM PopTron",
            url = "https://ice2.somafm.com/poptron-128-mp3",
            codec = "mp3",
            genre = "Pop",
            favicon = "https://api.somafm.com/img/poptron.jpg",
        ),
        RadioStation(
            name = "SomaFM Underground 80s",
            url = "https://ice6.somafm.com/u80s-128-mp3",
            codec = "mp3",
            genre = "80s",
            favicon = "https://api.somafm.com/img/u80s.jpg",
        ),
        RadioStation(
            name = "SomaFM Left Coast 70s",
            url = "https://ice2.somafm.com/seventies-128-mp3",
            codec = "mp3",
            genre = "Rock",
            favicon = "https://api.somafm.com/img/seventies.jpg",
        ),
        RadioStation(
            name = "SomaFM Metal Detector",
            url = "https://ice4.somafm.com/metal-128-aac",
            codec = "aac",
            genre = "Metal",
            favicon = "https://api.somafm.com/img/metal.jpg",
        ),
        RadioStation(
            name = "SomaFM Heavyweight Reggae",
            url = "https://ice6.somafm.com/reggae-256-mp3",
            codec = "mp3",
            genre = "Reggae",
            favicon = "https://api.somafm.com/img/reggae.jpg",
        ),
        RadioStation(
            name = "SomaFM Sonic Universe",
            url = "https://ice5.somafm.com/sonicuniverse-128-mp3",
            codec = "mp3",
            genre = "Jazz",
            favicon = "https://api.somafm.com/img/sonicuniverse.jpg",
        ),
        RadioStation(
            name = "SomaFM Boot Liquor",
            url = "https://ice4.somafm.com/bootliquor-320-mp3",
            codec = "mp3",
            genre = "Country",
            favicon = "https://api.somafm.com/img/bootliquor.jpg",
        ),
        RadioStation(
            name = "SomaFM Seven Inch Soul",
            url = "https://ice5.somafm.com/7soul-128-mp3",
            codec = "mp3",
            genre = "Soul",
            favicon = "https://api.somafm.com/img/7soul.jpg",
        ),
        RadioStation(
            name = "SomaFM Beat Blender",
            url = "https://ice6.somafm.com/beatblender-128-mp3",
            codec = "mp3",
            genre = "Deep House",
            favicon = "https://api.somafm.com/img/beatblender.jpg",
        ),
        RadioStation(
            name = "DnBRadio",
            url = "http://ildnb1.dnbradio.com:8000/dnbradio_main.mp3",
            codec = "mp3",
            genre = "Drum & Bass",
        ),
        RadioStation(
            name = "Radio Caprice — Dark Techno",
            url = "http://79.111.14.76:9139/",
            codec = "aac",
            genre = "Techno",
        ),
        RadioStation(
            name = "Discover Trance",
            url = "http://finland.discovertrance.com:8113/",
            codec = "mp3",
            genre = "Trance",
        ),
    )
}
