/*
 * Writes a DOM document to a file as indented UTF-8 XML through one lazily created transformer
 * that every call reuses.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileOutputStream

import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

import org.w3c.dom.Document

/**
 * Created on the first writeToFile call; every file it writes is marked standalone and declares
 * the system doctype "roles.dtd".
 */
private val xmlTransformer by lazy {
    val transformerFactory: TransformerFactory = TransformerFactory.newInstance()
    transformerFactory.newTransformer().also { transformer ->
        transformer.setOutputProperty(OutputKeys.INDENT, "yes")
        transformer.setOutputProperty(OutputKeys.STANDALONE, "yes")
        transformer.setOutputProperty(OutputKeys.METHOD, "xml")
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8")
        transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "roles.dtd")
        // Sets two-space indentation; the INDENT property alone does not fix the amount.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2")
    }
}

/**
 * Saves the XML document to a file.
 * @param file file to save into
 */
fun Document.writeToFile(file: File) {
    // Opening the stream truncates an existing file, and use closes it even if transform throws.
    FileOutputStream(file).use { stream ->
        xmlTransformer.transform(DOMSource(this), StreamResult(stream))
    }
}
