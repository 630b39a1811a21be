/*
 * Checks SkinShare.sync, which posts an offline account's custom skin to the skin-sync function at
 * the given base URL and keeps its state in share.json. It returns Shared, Removed, Unchanged or
 * Failed. A 64-character secret is created once and reused in every call, a rename first deletes
 * the old name, and a later SkinShare over the same state file sends nothing when nothing has
 * changed.
 */
package com.talsanix.core.skin

import com.talsanix.core.auth.HttpResult
import com.talsanix.core.auth.RecordingHttp
import com.talsanix.core.model.AccountType
import com.talsanix.core.model.LocalAccount
import com.talsanix.core.model.SkinMode
import com.talsanix.core.model.SkinModel
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.io.TempDir

class SkinShareTest {
    @TempDir lateinit var dir: Path
    private val http = RecordingHttp()
    private val state get() = dir.resolve("state/share.json")
    /**
     * Every instance uses the same state file, so a new one sees what an earlier one saved.
     */
    private fun share(url: String = "https://sb/") = SkinShare(http, url, "pk", state)
    private fun account(type: AccountType = AccountType.OFFLINE) = LocalAccount(
        username = "Alex1", skinMode = SkinMode.CUSTOM, skinModel = SkinModel.ALEX, type = type,
        skinFilePath = png(dir, 64, 64).toString(),
    )

    /** The sent bodies as maps, emptying the record. */
    private fun sent() = http.calls.map { call ->
        assertEquals("POST https://sb/functions/v1/skin-sync pk ", call.substringBefore("{"))
        // Each recorded call reads POST, the function URL and pk, then the JSON body. Values are
        // turned into their primitive content, so a JSON null reads as "null" and a missing key is
        // simply absent.
        Json.parseToJsonElement(call.substring(call.indexOf('{'))).jsonObject
            .mapValues { (it.value as JsonPrimitive).content }
    }.also { http.calls.clear() }

    @Test
    fun `an offline skin is shared, kept, moved on rename and removed`() {
        val acc = account()
        val s = share()
        assertEquals(SkinShare.Outcome.Shared, s.sync(acc, true))
        val first = sent().single()
        val secret = first.getValue("secret")
        val skin = Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of(acc.skinFilePath!!)))
        // The skin is the Base64 of the PNG file, slim follows the ALEX model, and the cape is
        // sent as JSON null.
        assertEquals(mapOf("name" to "Alex1", "secret" to secret, "slim" to "true", "skin" to skin, "cape" to "null"), first)
        assertEquals(64, secret.length)
        assertEquals(SkinShare.Outcome.Unchanged, share().sync(acc, true))
        assertEquals(emptyList(), sent())
        val renamed = acc.copy(username = "Alex2")
        assertEquals(SkinShare.Outcome.Shared, s.sync(renamed, true))
        // The rename sends two calls in this order: a delete for Alex1, then a share for Alex2
        // with no delete field. Both carry the same secret.
        assertEquals(listOf(listOf("Alex1", secret, "true"), listOf("Alex2", secret, null)),
            sent().map { listOf(it["name"], it["secret"], it["delete"]) })
        // Turning sharing off deletes the current name. Asking again finds nothing to remove.
        assertEquals(SkinShare.Outcome.Removed, s.sync(renamed, false))
        assertEquals(mapOf("name" to "Alex2", "secret" to secret, "delete" to "true"), sent().single())
        assertEquals(SkinShare.Outcome.Unchanged, s.sync(renamed, false))
        assertEquals(emptyList(), sent())
    }

    @Test
    fun `skipped accounts send nothing and a failing call reports its reason`() {
        // MICROSOFT accounts and a blank base URL are skipped before any request is made or any
        // state file is written.
        assertEquals(SkinShare.Outcome.Unchanged, share().sync(account(AccountType.MICROSOFT), true))
        assertEquals(SkinShare.Outcome.Unchanged, share(" ").sync(account(), true))
        assertEquals(emptyList(), http.calls)
        assertFalse(Files.exists(state))
        val acc = account()
        // Each answer goes to a new instance. A JSON reply yields its error field, a non-JSON
        // reply yields HTTP and the status, and a thrown exception yields its message.
        val reasons = listOf(
            { HttpResult(500, """{"error":"quota"}""") }, { HttpResult(502, "<html>") }, { throw IOException("offline") },
        ).map { answer ->
            http.answer = { answer() }
            share().sync(acc, true)
        }
        assertEquals(listOf("quota", "HTTP 502", "offline").map(SkinShare.Outcome::Failed), reasons)
        // All three failed posts carried the same secret, so it was stored even though no call
        // succeeded.
        assertEquals(1, sent().map { it["secret"] }.toSet().size)
    }
}
