/*
 * Keeps a stored list of local and Microsoft accounts, which one is active, and each account's
 * skin and cape. Every method that changes data loads the whole AccountState from the repository,
 * builds a new account list with copy, and saves the whole state back, so nothing is cached
 * between calls. The active account is recorded twice, as activeAccountId and as each account's
 * isActive flag, and create, setActive, upsertMicrosoft and delete keep the two in step. The skin
 * and cape methods change only the matching entry and leave both markers alone.
 */
package com.talsanix.core.service

import com.talsanix.core.model.AccountState
import com.talsanix.core.model.AccountType
import com.talsanix.core.model.LocalAccount
import com.talsanix.core.model.SkinMode
import com.talsanix.core.model.SkinModel
import com.talsanix.core.repo.AccountRepository
import kotlinx.datetime.Clock

class AccountService(private val repository: AccountRepository) {
  /**
   * Reads the repository on every call, so the result reflects the last save by any method.
   */
  fun state(): AccountState = repository.load()

  fun create(username: String): LocalAccount {
    val current = repository.load()
    // Only the first account becomes active and gets isActive; later ones leave the current active
    // account unchanged.
    val account = LocalAccount(username = username, isActive = current.accounts.isEmpty())
    // validate runs before save, so it sees the new account before anything is stored.
    account.validate()
    val accounts =
        if (current.accounts.isEmpty()) {
          // Mapping an empty list yields an empty list, so this branch stores just the new
          // account.
          current.accounts.map { it.copy(isActive = false) } + account
        } else {
          current.accounts + account
        }
    // Example: with accounts [A] and A active, adding B keeps activeAccountId as A's id and stores
    // B with isActive false.
    val active = if (current.accounts.isEmpty()) account.id else current.activeAccountId
    repository.save(current.copy(activeAccountId = active, accounts = accounts))
    return account
  }

  fun setActive(accountId: String) {
    val current = repository.load()
    // Only the chosen account gets a new lastUsedAt, and every other account loses isActive.
    val now = Clock.System.now().toString()
    val accounts =
        current.accounts.map {
          if (it.id == accountId) {
            it.copy(isActive = true, lastUsedAt = now)
          } else {
            it.copy(isActive = false)
          }
        }
    // The check comes after the map, so an unknown id throws IllegalArgumentException before save
    // and the stored state is left as it was.
    require(accounts.any { it.id == accountId }) { "Account not found: $accountId" }
    repository.save(current.copy(activeAccountId = accountId, accounts = accounts))
  }

  fun setCustomSkin(accountId: String, skinFilePath: String, skinHash: String, skinModel: SkinModel) {
    val current = repository.load()
    val now = Clock.System.now().toString()
    val accounts =
        current.accounts.map {
          if (it.id == accountId) {
            it.copy(
                skinMode = SkinMode.CUSTOM,
                skinFilePath = skinFilePath,
                skinModel = skinModel,
                skinHash = skinHash,
                skinUpdatedAt = now,
            )
          } else {
            it
          }
        }
    require(accounts.any { it.id == accountId }) { "Account not found: $accountId" }
    repository.save(current.copy(accounts = accounts))
  }

  fun setSkinModel(accountId: String, skinModel: SkinModel) {
    val current = repository.load()
    val accounts =
        current.accounts.map {
          if (it.id == accountId) {
            it.copy(skinModel = skinModel)
          } else {
            it
          }
        }
    require(accounts.any { it.id == accountId }) { "Account not found: $accountId" }
    repository.save(current.copy(accounts = accounts))
  }

  fun resetSkin(accountId: String) {
    val current = repository.load()
    val accounts =
        current.accounts.map {
          if (it.id == accountId) {
            // Clearing the custom skin also sets the model back to AUTO and still stamps
            // skinUpdatedAt.
            it.copy(
                skinMode = SkinMode.DEFAULT,
                skinFilePath = null,
                skinModel = SkinModel.AUTO,
                skinHash = null,
                skinUpdatedAt = Clock.System.now().toString(),
            )
          } else {
            it
          }
        }
    require(accounts.any { it.id == accountId }) { "Account not found: $accountId" }
    repository.save(current.copy(accounts = accounts))
  }

  fun setCustomCape(accountId: String, capeFilePath: String, capeHash: String) {
    val current = repository.load()
    val now = Clock.System.now().toString()
    val accounts =
        current.accounts.map {
          if (it.id == accountId) {
            it.copy(
                capeFilePath = capeFilePath,
                capeHash = capeHash,
                capeUpdatedAt = now,
            )
          } else {
            it
          }
        }
    require(accounts.any { it.id == accountId }) { "Account not found: $accountId" }
    repository.save(current.copy(accounts = accounts))
  }

  fun resetCape(accountId: String) {
    val current = repository.load()
    val accounts =
        current.accounts.map {
          if (it.id == accountId) {
            // Only the custom cape fields are cleared; officialCapePath is left as upsertMicrosoft
            // set it.
            it.copy(capeFilePath = null, capeHash = null, capeUpdatedAt = Clock.System.now().toString())
          } else {
            it
          }
        }
    require(accounts.any { it.id == accountId }) { "Account not found: $accountId" }
    repository.save(current.copy(accounts = accounts))
  }

  fun upsertMicrosoft(
      minecraftUuid: String,
      name: String,
      skinPath: String?,
      slim: Boolean,
      capePath: String?,
  ): LocalAccount {
    val current = repository.load()
    val now = Clock.System.now().toString()
    // The match requires both isMicrosoft and the same minecraftUuid, so a local account is never
    // reused here. A matched account keeps its id; otherwise a new MICROSOFT account is built.
    val existing = current.accounts.firstOrNull { it.isMicrosoft && it.minecraftUuid == minecraftUuid }
    // Each sign-in overwrites any custom skin and cape with the Microsoft profile; the profile's
    // cape goes to officialCapePath, and capeFilePath is cleared.
    val account =
        (existing ?: LocalAccount(username = name, type = AccountType.MICROSOFT, minecraftUuid = minecraftUuid))
            .copy(
                username = name,
                lastUsedAt = now,
                skinMode = SkinMode.DEFAULT,
                skinFilePath = skinPath,
                skinModel = if (slim) SkinModel.ALEX else SkinModel.STEVE,
                skinHash = null,
                skinUpdatedAt = now,
                capeFilePath = null,
                capeHash = null,
                officialCapePath = capePath,
                needsSignIn = false,
                isActive = true,
            )
    // For a matched account this removes its old entry by id. Example: with [A (active), M], a
    // sign-in as M saves [A with isActive false, updated M] and sets M as the active account.
    val replaced = current.accounts.filter { it.id != account.id }.map { it.copy(isActive = false) }
    // The upserted account moves to the end of the list and becomes both the active account and
    // the only one with isActive.
    repository.save(current.copy(activeAccountId = account.id, accounts = replaced + account))
    return account
  }

  /**
   * Unlike the skin and cape methods there is no existence check, so an unknown id saves the list
   * unchanged.
   */
  fun setNeedsSignIn(accountId: String, value: Boolean) {
    val current = repository.load()
    val accounts =
        current.accounts.map {
          if (it.id == accountId) {
            it.copy(needsSignIn = value)
          } else {
            it
          }
        }
    repository.save(current.copy(accounts = accounts))
  }

  fun delete(accountId: String) {
    val current = repository.load()
    // An unknown id removes nothing and keeps activeAccountId, but isActive is still recomputed
    // below.
    val accounts = current.accounts.filterNot { it.id == accountId }
    val active =
        if (current.activeAccountId == accountId) accounts.firstOrNull()?.id else current.activeAccountId
    // If the active account is deleted, the first remaining one takes over. Deleting the last
    // account leaves activeAccountId null. isActive is reset to follow the active account.
    repository.save(current.copy(activeAccountId = active, accounts = accounts.map { it.copy(isActive = it.id == active) }))
  }
}
