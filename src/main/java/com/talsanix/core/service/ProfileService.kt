/*
 * Keeps launch profiles in the repository by loading the whole ProfileState, replacing its
 * profiles list with a changed copy, and saving the result back. Every change repeats this load,
 * modify and save sequence, and create and update validate the profile first. createDefault fills
 * in memory bounds from LauncherConstants and then goes through create.
 */
package com.talsanix.core.service

import com.talsanix.core.model.LaunchProfile
import com.talsanix.core.model.LauncherConstants
import com.talsanix.core.model.ProfileState
import com.talsanix.core.repo.ProfileRepository

/** Profile CRUD over persisted launcher state. */
class ProfileService(private val repository: ProfileRepository) {

    fun state(): ProfileState = repository.load()

    fun createDefault(
        accountId: String,
        profileName: String,
        gameDir: String,
        buildId: String,
    ): LaunchProfile {
        val profile =
            LaunchProfile(
                name = profileName,
                accountId = accountId,
                gameDir = gameDir,
                minMemoryMb = LauncherConstants.MinimumRamMb,
                maxMemoryMb = LauncherConstants.RecommendedRamMb,
                clientBuildId = buildId,
            )
        return create(profile)
    }

    fun create(profile: LaunchProfile): LaunchProfile {
        // Validation happens before any load or save, so a profile that validate rejects leaves
        // stored state unchanged.
        profile.validate()

        val state = repository.load()
        // Appends with no id check, so creating a profile whose id is already stored keeps both
        // entries.
        val next = state.copy(profiles = state.profiles + profile)
        repository.save(next)
        return profile
    }

    fun update(profile: LaunchProfile) {
        profile.validate()

        val state = repository.load()
        // Update only replaces an existing id; an unknown id throws instead of being added.
        if (state.profiles.none { it.id == profile.id }) {
            throw IllegalArgumentException("Profile not found: ${profile.id}")
        }
        val next = state.copy(
            profiles = state.profiles.map { if (it.id == profile.id) profile else it },
        )
        repository.save(next)
    }

    fun delete(profileId: String) {
        val state = repository.load()
        // Deleting an unknown id saves the unchanged list and throws nothing.
        val next = state.copy(profiles = state.profiles.filterNot { it.id == profileId })
        repository.save(next)
    }
}
