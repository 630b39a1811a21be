/*
 * Checks ProfileService against an in-memory ProfileRepository whose field holds the last saved
 * state, so svc.state() shows each change at once. One test takes a profile through createDefault,
 * update and delete. The other gives create and update profiles that each break one rule, expects
 * an IllegalArgumentException each time, and expects nothing to be stored.
 */
package com.talsanix.core.service

import com.talsanix.core.model.LaunchProfile
import com.talsanix.core.model.ProfileState
import com.talsanix.core.repo.ProfileRepository
import java.nio.file.Path
import java.util.UUID
import kotlin.test.*

class ProfileServiceTest {
    // JUnit builds a fresh test instance for each method, so each test starts from an empty
    // ProfileState.
    private val svc = ProfileService(object : ProfileRepository {
        var s = ProfileState()
        override fun load() = s
        override fun save(state: ProfileState) { s = state }
    })
    private val acct = UUID.randomUUID().toString()
    private val dir = Path.of("games").toAbsolutePath().toString()

    @Test
    fun `profiles are created, updated and deleted`() {
        val p = svc.createDefault(acct, "Main", dir, "b1")
        svc.update(p.copy(name = "Renamed", maxMemoryMb = 8192))
        assertEquals(listOf("Renamed" to 8192), svc.state().profiles.map { it.name to it.maxMemoryMb })
        svc.delete(p.id)
        assertTrue(svc.state().profiles.isEmpty())
    }

    @Test
    fun `invalid profiles and unknown ids are refused`() {
        val ok = LaunchProfile(name = "P", accountId = acct, gameDir = dir, clientBuildId = "b")
        // 32768 for both minimum and maximum is the top of the accepted range. The list below
        // probes one step past each bound, such as 3071 for the minimum.
        ok.copy(minMemoryMb = 32768, maxMemoryMb = 32768).validate()
        listOf(
            ok.copy(minMemoryMb = 3071), ok.copy(minMemoryMb = 32769, maxMemoryMb = 40000),
            ok.copy(minMemoryMb = 4096, maxMemoryMb = 4095), ok.copy(name = " "), ok.copy(id = "x"),
            ok.copy(accountId = "x"), ok.copy(gameDir = "rel/dir"),
        ).forEach { assertFailsWith<IllegalArgumentException> { svc.create(it) } }
        // ok was never created, so updating it is refused as an unknown id.
        assertFailsWith<IllegalArgumentException> { svc.update(ok) }
        assertTrue(svc.state().profiles.isEmpty())
    }
}
