// Stand-in for Readium r2-shared's XmlParser: a small element tree read with Android's XmlPullParser.
package org.readium.r2.shared.parser.xml

import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.InputStream

class Node(val name: String) {
    val attributes = mutableMapOf<String, String>()
    val children = mutableListOf<Node>()
    var text = ""

    fun get(name: String): List<Node>? = children.filter { it.name == name }.ifEmpty { null }
    fun getFirst(name: String): Node? = children.firstOrNull { it.name == name }
    /** This node's text with its descendants', in document order (each piece of text is also a "#text" child). */
    fun fullText(): String = if (name == "#text") text else children.joinToString("") { it.fullText() }
    /** Every descendant named [name], depth first. */
    fun findAll(name: String): List<Node> = children.flatMap { (if (it.name == name) listOf(it) else emptyList()) + it.findAll(name) }
}

class XmlParser {
    private val root = Node("")

    fun parseXml(stream: InputStream, namespace: Boolean = true) {
        val parser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, namespace)
        parser.setInput(stream, null)
        val stack = ArrayDeque(listOf(root))
        while (true) {
            when (parser.next()) {
                XmlPullParser.START_TAG -> {
                    val node = Node(parser.name)
                    for (i in 0 until parser.attributeCount) node.attributes[parser.getAttributeName(i)] = parser.getAttributeValue(i)
                    stack.last().children.add(node)
                    stack.addLast(node)
                }
                XmlPullParser.END_TAG -> stack.removeLast()
                XmlPullParser.TEXT -> {
                    stack.last().text += parser.text
                    stack.last().children.add(Node("#text").apply { text = parser.text })
                }
                XmlPullParser.END_DOCUMENT -> return
            }
        }
    }

    fun getFirst(name: String): Node? = root.getFirst(name)
    fun rootElement(): Node? = root.children.firstOrNull { it.name != "#text" }
}
