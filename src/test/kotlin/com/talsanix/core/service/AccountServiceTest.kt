/*
 * Drives AccountService through an in-memory AccountRepository that keeps the last saved state and
 * counts saves. Every service call loads state, changes it and saves it, so tests read results
 * straight from repo.s. The cases cover the active-account rule (exactly one active while any
 * exist), skin and cape changes, validation that throws before any save, and the Microsoft upsert
 * that matches an existing account by game UUID.
 */
package com.talsanix.core.service

import com.talsanix.core.model.AccountState
import com.talsanix.core.model.SkinModel
import com.talsanix.core.repo.AccountRepository
import kotlin.test.*

class AccountServiceTest {
    // Stores whatever was last saved; saves counts calls so tests can prove that a rejected call
    // never saved.
    private val repo = object : AccountRepository {
        var s = AccountState(); var saves = 0
        override fun load() = s
        override fun save(state: AccountState) { s = state; saves++ }
    }
    private val svc = AccountService(repo)
    // Looks the account up in the latest saved state.
    private fun acc(id: String) = repo.s.accounts.single { it.id == id }

    @Test
    fun `accounts are created, activated, dressed and deleted`() {
        // Only the first account created becomes active.
        val a = svc.create("Alice"); val b = svc.create("Bob_2"); val c = svc.create("Cara")
        assertEquals(a.id, repo.s.activeAccountId)
        assertEquals(listOf(true, false, false), repo.s.accounts.map { it.isActive })
        // Activating moves the flag off the other accounts and stamps lastUsedAt.
        svc.setActive(b.id)
        assertEquals(b.id, repo.s.activeAccountId)
        assertTrue(acc(b.id).isActive); assertFalse(acc(a.id).isActive); assertNotNull(acc(b.id).lastUsedAt)
        svc.setCustomSkin(a.id, "/s.png", "h", SkinModel.ALEX); svc.setCustomCape(a.id, "/c.png", "ch")
        with(acc(a.id)) { assertTrue(hasCustomSkin() && hasCustomCape()); assertEquals(SkinModel.ALEX, skinModel) }
        // Changing the model keeps the custom skin path.
        svc.setSkinModel(a.id, SkinModel.STEVE)
        assertEquals(SkinModel.STEVE to "/s.png", acc(a.id).run { skinModel to skinFilePath })
        // Resetting clears both custom files and returns the model to AUTO.
        svc.resetSkin(a.id); svc.resetCape(a.id)
        with(acc(a.id)) { assertFalse(hasCustomSkin() || hasCustomCape()); assertEquals(SkinModel.AUTO, skinModel) }
        // b was active, so deleting it hands the active flag to the first remaining account, a;
        // deleting the last accounts leaves no active id.
        svc.delete(b.id)
        assertEquals(a.id, repo.s.activeAccountId); assertTrue(acc(a.id).isActive)
        svc.delete(a.id); svc.delete(c.id)
        assertNull(repo.s.activeAccountId)
    }

    @Test
    fun `unknown ids and bad names throw before saving`() {
        // The save count is noted after create so that the rejected calls below can be shown to
        // add none.
        svc.create("Alice"); val n = repo.saves
        assertFailsWith<IllegalArgumentException> { svc.setActive("nope") }
        assertFailsWith<IllegalArgumentException> { svc.setCustomCape("nope", "/c", "h") }
        assertFailsWith<IllegalArgumentException> { svc.create("a b") }
        // A space in a name and a two-character name are both refused.
        assertFailsWith<IllegalArgumentException> { svc.create("ab") }
        assertEquals(n, repo.saves)
    }

    @Test
    fun `a second Microsoft sign-in updates the account found by Minecraft UUID`() {
        val off = svc.create("Alice")
        // A new Microsoft account becomes active even though an offline account already exists.
        val ms = svc.upsertMicrosoft("uuid1", "Steve", "/a.png", false, null)
        assertTrue(ms.isActive)
        svc.setCustomSkin(ms.id, "/x.png", "h", SkinModel.STEVE); svc.setCustomCape(ms.id, "/c.png", "h"); svc.setActive(off.id)
        svc.setNeedsSignIn(ms.id, true)
        assertTrue(acc(ms.id).needsSignIn); assertFalse(acc(off.id).needsSignIn)
        // The same UUID returns the same id and adds no account, so the list order stays [off,
        // ms].
        assertEquals(ms.id, svc.upsertMicrosoft("uuid1", "Steve2", "/b.png", true, "/cape.png").id)
        assertEquals(listOf(off.id, ms.id), repo.s.accounts.map { it.id })
        with(acc(ms.id)) {
            // The new data replaces username and skin path, and the true flag gives the ALEX
            // model.
            assertEquals("Steve2", username); assertEquals("/b.png", skinFilePath); assertEquals(SkinModel.ALEX, skinModel)
            // Custom skin and cape are cleared, the cape path becomes previewCapePath, and
            // needsSignIn is reset.
            assertFalse(hasCustomSkin() || hasCustomCape()); assertEquals("/cape.png", previewCapePath); assertTrue(isActive && !needsSignIn)
        }
        // The upsert makes the Microsoft account active again, taking the flag from the offline
        // account.
        assertEquals(ms.id, repo.s.activeAccountId); assertFalse(acc(off.id).isActive)
    }
}
