/*
 * SAX handler that turns a share-service XML response into SocialConfig entries and appends them
 * to the list it was given, or to a new list when given null. Each start tag clears the text
 * buffer sb. On an end tag whose name is a field tag, the buffered text goes into the current
 * config. On a social tag, the handler sets the config's type, appends it and begins a fresh one.
 * Tag names match with case ignored.
 */
package com.tallevel.grshare

import com.tallevel.grdroid.parsers.ContentHandlerBaseImpl
import org.xml.sax.Attributes

class ShareServiceParser(configs: MutableList<SocialConfig>?) : ContentHandlerBaseImpl() {

    private var TAGI_FACEBOOK = 0
    private var TAGI_TITULO = 0
    private val TAGI_TWITTER = 1
    private val TAGI_EMAIL = 2
    private val TAGI_WHATS = 3
    private val TAGI_DEFAULT = 4
    private val TAGI_TEXTO = 1
    private val TAGI_DOMAIN = 2
    private val TAGI_IMG = 3
    private val TAGI_SHARE = 4
    private val TAGS_SOCIAL = arrayOf("facebook", "twitter", "correo", "whatsapp", "default")
    private val TAGS = arrayOf("titulo", "texto", "urlDominio", "urlimagen", "urlcompartir")
    private val configs: MutableList<SocialConfig>
    private var config: SocialConfig = SocialConfig()

    /**
     * Maps a position in TAGS_SOCIAL to a share type; for example "correo" sits at index 2, so it
     * becomes EMAIL, and any number outside 0 to 4 leaves the type unchanged.
     */
    private fun setType(config: SocialConfig, type: Int) {
        when (type) {
            TAGI_FACEBOOK -> config.type = SocialConfig.SHARE_TYPE.FACEBOOK
            TAGI_TWITTER -> config.type = SocialConfig.SHARE_TYPE.TWITTER
            TAGI_EMAIL -> config.type = SocialConfig.SHARE_TYPE.EMAIL
            TAGI_WHATS -> config.type = SocialConfig.SHARE_TYPE.WHATSAPP
            TAGI_DEFAULT -> config.type = SocialConfig.SHARE_TYPE.DEFAULT
        }
    }

    /**
     * A name that is not in TAGS gives -1, which matches no branch, so its text is dropped.
     */
    private fun setValue(name: String, value: String) {
        val pos = findTag(TAGS, name)
        when (pos) {
            TAGI_TITULO -> config.title = value
            TAGI_TEXTO -> config.content = value
            TAGI_DOMAIN -> config.domain = value
            TAGI_IMG -> config.urlImg = value
            TAGI_SHARE -> config.urlShare = value
        }
    }

    override fun endElement(uri: String?, localName: String?, qName: String?) {
        val pos = findTag(TAGS_SOCIAL, localName!!)
        if (pos >= 0) {
            setType(config, pos)
            configs.add(config)
            config = SocialConfig()
        } else {
            val value = sb.toString()
            setValue(localName, value)
        }
    }

    override fun startElement(uri: String?, localName: String?, qName: String?, atts: Attributes?) {
        sb.delete(0, sb.length)
    }

    init {
        this.configs = configs ?: ArrayList()
    }

}
