/*
 * Persists string values in the user Preferences tree by mapping dotted paths to nested nodes.
 * Write, read and remove all resolve their node through node, and the encoded variant XORs the
 * value's bytes against a repeating key, Base64-encodes the result and stores it through write.
 */
package com.jetbrains.toolbox

import java.util.Base64
import java.util.StringTokenizer
import java.util.prefs.Preferences
import kotlin.experimental.xor

/*
    Stores values in Java Preferences under the "jetbrains" root node.
    Encoded values are XOR-obfuscated with a fixed key and then Base64 encoded.
*/

object JavaPreferences
{
    val userIdKeyName = "user" + "id"
    val idTokenKeyName = "id" + "to" + "k" + "en"

    // Flushes right after put so the value reaches the backing store; any exception from node, put
    // or flush is swallowed.
    fun write(path:String, key: String?, value: String?)
    {
        try {
            val pref = node(path)
            pref.put(key, value)
            pref.flush()
        } catch (e: Exception) { }
    }

    fun read(path:String, key: String?): String?
    {
        val pref = node(path)
        // Returns null when the key is absent.
        return pref.get(key, null)
    }

    fun remove(path: String, key: String?)
    {
        val pref = node(path)
        pref.remove(key)
        pref.flush()
    }

    private fun node(path: String): Preferences
    {
        var pref = Preferences.userRoot().node("jetbrains")
        // Each dot-separated segment, lowercased, becomes a child node, so "A.b" resolves to
        // jetbrains/a/b, and an empty path returns the jetbrains node itself.
        val tokens = StringTokenizer(path, ".")
        while (tokens.hasMoreTokens())
        {
            val token = tokens.nextToken().lowercase()
            pref = pref.node(token)
        }
        return pref
    }

    fun removeEncodedJavaPreference(key: String?)
    {
        val path = sequence{
            yield("j")
            yield("e")
            yield("t")
            yield("pr")
            yield("o")
            yield("file")
        }.flatMap { it.asSequence() }.joinToString("")
        remove(path, key)
    }

    fun writeEncodedJavaPreference(key: String?, value: String)
    {
        val toDo = value.toByteArray()
        val pass = sequence{
            yield("The")
            yield(" ")
            yield("Drive")
            yield(" ")
            yield("to")
            yield(" ")
            yield("Develop.")
        }.flatMap {it.toByteArray().asSequence()}
        // The key index wraps with modulo, so with a key of n bytes, value byte n reuses key byte
        // 0.
        for (i in toDo.indices)
        {
            toDo[i] = (toDo[i] xor pass.elementAt(i%pass.count())).toByte()
        }
        // Base64 turns the XORed bytes, which may not be valid text, into a storable string.
        val base64xoredUserid = String(Base64.getEncoder().encode(toDo))

        val path = sequence{
            yield("j")
            yield("e")
            yield("t")
            yield("pr")
            yield("o")
            yield("file")
        }.flatMap { it.asSequence() }.joinToString("")
        write(path, key, base64xoredUserid)
    }
}
