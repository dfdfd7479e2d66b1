/*
 * Mirrors a shared user model into the thin client's user manager so the base manager's users,
 * followers, lead and connection flags track it. bindWithModel must run before any other override,
 * because every one of them reads the late-initialized model. It subscribes to user, follower and
 * follow changes and to incoming follow and stop-follow requests, all for the service lifetime.
 * Requests this client sends are fired inside UserRequestFollowingCookie.using, so its own
 * handlers can tell them from remote ones. Log and error texts come from decodeString, which reads
 * a table built once in the companion and caches each decoded entry.
 */
package com.intellij.cwm.frontend.users

import com.intellij.cwm.frontend.notifications.GuestNotifications
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.UserNotifications
import com.intellij.cwm.plugin.common.users.UserRequestFollowingCookie
import com.intellij.cwm.plugin.common.users.isHost
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.project.Project
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.RdUserFollowingRequest
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.codeWithMe.model.UserModel
import com.jetbrains.rd.platform.RdConstants
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.thinclient.unattendedHost.ThinClientUnattendedHostControlHost

/**
 * The frontend-only part of [UserManager].
 * Used only in thin client.
 */
class ThinClientUserManager(project: Project) : UserManager(project) {

    /**
     * Assigned only in bindWithModel; jumpTo, startFollowing, getUserById and the other overrides
     * throw UninitializedPropertyAccessException if called before binding.
     */
    private lateinit var model: UserModel

    /**
     * CWM actions are allowed only when this frontend process is not the controller.
     */
    override val cwmActionsAllowed: Boolean
        get() = !FrontendProcessInfo.isController

    /**
     * All subscriptions live for serviceLifetime, and each view callback gets a per-item lifetime
     * that ends when that item leaves its collection.
     */
    internal fun bindWithModel(userModel: UserModel) {
        this.model = userModel
        // Mirrors each connectable user's connected flag from the model's user properties for as
        // long as that user stays; if no properties exist for the id when the item appears,
        // nothing is bound and the binding is not retried.
        connectableUsers.view(serviceLifetime) { connectableUserLt, _, connectableUser ->
            val userProps = model.userProperties[connectableUser.user.userId] ?: return@view
            userProps.connected.flowInto(connectableUserLt, connectableUser.connected)
        }
        // Each user is registered with disallowed name characters stripped, and the registration
        // ends when the user leaves model.users.
        model.users.view(serviceLifetime) { lt, _, user ->
            registerUser(lt, sanitizeUser(user))
        }
        // A follower id with no matching entry in model.users throws; addUnique keeps each
        // follower in followersList once and removes it when its lifetime ends.
        model.followers.view(serviceLifetime) { lt, _, userId ->
            val user = model.users[userId]
                ?: error(decodeString(-12713790 - 60907, 12713790 + 49543, 123957038360027L.toInt()) + userId +
                         decodeString(-12713790 - 60922, 12713790 + 36567, 123957038360027L.toInt()))
            logger.debug {
                decodeString(-12713790 - 60921, 12713790 + 56506, 123957038360027L.toInt()) + user.userId.clientIdValue +
                decodeString(-12713790 - 60920, 12713790 + 50939, 123957038360027L.toInt()) + user.name
            }
            followersList.addUnique(lt, user)
        }
        // model.follow holds the id of the user being followed, or null when not following.
        model.follow.advise(serviceLifetime) { userId ->
            if (userId == null) {
                logger.debug { decodeString(-1346219970 - 36765, -1346219970 - 40428, 16555752683441L.toInt()) }
            } else {
                logger.debug { decodeString(-1346219970 - 36760, -1346219970 - 37225, 16555752683441L.toInt()) + userId }
            }
            // An id that is not in model.users also leaves the lead null.
            val newLeadId = leadProperty
            if (userId != null) {
                val lead = model.users[userId]
                newLeadId.value = lead
            } else {
                newLeadId.value = null
            }
        }
        // Remote requests only: a request fired locally under the cookie returns early here.
        model.followingRequest.advise(serviceLifetime) { request ->
            if (UserRequestFollowingCookie.isLocalChange) return@advise
            val requestedUser = model.users[request.userId]
                ?: error(decodeString(-1380298170 - 3314, 1380298170 - 1024, 101690560377409L.toInt()) + request.userId +
                         decodeString(-1380298170 - 3313, -1380298170 - 19204, 101690560377409L.toInt()))
            logger.debug {
                decodeString(-1380298170 - 3308, 1380298170 + 4673, 101690560377409L.toInt()) + requestedUser.userId.clientIdValue +
                decodeString(-1380298170 - 3307, -1380298170 + 9101, 101690560377409L.toInt()) + requestedUser.name
            }
            // startFollowing is handed to askForFollowOtherUser as a callback, so following is not
            // started directly in this handler.
            UserNotifications.askForFollowOtherUser(project, requestedUser, request.force) {
                startFollowing(requestedUser)
            }
        }
        model.stopFollowingRequest.advise(serviceLifetime) { requestedStopUserId ->
            if (UserRequestFollowingCookie.isLocalChange) return@advise
            // A stop request must name this client's own user; any other id makes check throw
            // IllegalStateException.
            val me = me.value
            check(me?.userId == requestedStopUserId) {
                decodeString(-1266005130 + 39938, -1266005130 + 28972, 128083248730208L.toInt())
            }
            // Only an active follow is stopped and reported with a notification; with no lead the
            // request is dropped silently.
            if (lead.value != null) {
                logger.debug { decodeString(-1266005130 + 39945, 1266005130 - 18443, 128083248730208L.toInt()) }
                stopFollowing()
                GuestNotifications.showFollowingStoppedNotification(project)
            }
        }
        model.followingRetarget.advise(serviceLifetime) { retarget ->
            UserNotifications.showFollowingRetargetNotification(project, retarget.fromUser, retarget.toUser)
        }
        // sessionEnabledProperty is set on the application's event queue, so it becomes true only
        // after bindWithModel has returned.
        application.invokeLater {
            sessionEnabledProperty.set(true)
        }
    }

    /**
     * Returns a new RdUserModel with the same id and color bucket, with every match of
     * notAllowedNameCharactersRegex removed from the name.
     */
    private fun sanitizeUser(user: RdUserModel): RdUserModel {
        val newName = RdConstants.notAllowedNameCharactersRegex.replace(user.name, "")
        return RdUserModel(user.userId, newName, user.colorBucket)
    }

    override fun jumpTo(user: RdUserModel) {
        logger.debug { decodeString(-13762350 + 11745, 13762350 - 17485, 131297136482741L.toInt()) + user.userId }
        model.jumpTo.fire(user.userId)
    }

    override fun startFollowing(user: RdUserModel) {
        // The id is found by value equality over the user map; if no entry or more than one entry
        // matches, userId is null, and assigning null ends following.
        val userId = model.users.entries.singleOrNull { it.value == user }?.key
        model.follow.value = userId
        // recentLead takes a snapshot of lead.value as read after follow has been assigned.
        recentLead = Property(lead.value)
    }

    override fun stopFollowing() {
        // The lead is captured before follow is cleared, so recentLead keeps the user that was
        // being followed.
        val currentLead = Property(lead.value)
        model.follow.value = null
        recentLead = currentLead
    }

    override fun requestFollowing(user: RdUserModel, force: Boolean) {
        // The cookie marks this fire as a local change, so this client's own followingRequest
        // handler ignores it.
        UserRequestFollowingCookie.using {
            model.followingRequest.fire(RdUserFollowingRequest(user.userId, force))
        }
    }

    override fun requestStopFollowing(user: RdUserModel) {
        UserRequestFollowingCookie.using {
            model.stopFollowingRequest.fire(user.userId)
        }
    }

    /**
     * Returns null when the id is not present in model.users.
     */
    override fun getUserById(id: RdUserId): RdUserModel? {
        return model.users[id]
    }

    override fun getUserProperties(user: RdUserModel): RdUserProperties? {
        return model.userProperties[user.userId]
    }

    override fun createUserActions(user: RdUserModel): List<AnAction> {
        // Walks from the unattended host control instance down to its inner session value; a null
        // at any step gives null.
        val controlSession = ThinClientUnattendedHostControlHost.getInstance().session.value?.model?.session?.value
        // With no control session, or for the host user, only the base actions are returned;
        // otherwise a separator and a kick action are appended.
        if (controlSession == null || isHost(user)) {
            return super.createUserActions(user)
        }
        return super.createUserActions(user) + listOf(Separator(), createKickAction(controlSession, user))
    }

    companion object {
        // Per-byte offsets used when decoding a message from the table
        private val KEY_OFFSETS = intArrayOf(
            45, 173, 142, 56, 42, 189, 64, 111, 120, 238,
            62, 77, 245, 89, 157, 106, 98, 242, 161, 168,
            133, 74, 248, 244, 33, 110, 53, 82, 109, 7,
            160, 138, 185, 136, 130, 221, 9, 222, 126, 115,
            75, 198, 132, 229, 93, 2, 28, 253, 220, 46,
            72, 88, 180, 211, 141, 209, 6, 165, 29, 252,
            192, 184, 14, 240, 102, 86, 22, 201, 123, 13,
            57, 99, 175, 67, 27, 247, 191, 69, 25, 208,
            225, 167, 68, 194, 151, 31, 207, 203, 100, 4,
            108, 105, 137, 154, 235, 170, 34, 55, 129, 181,
            146, 140, 250, 20, 243, 80, 158, 145, 10, 15,
            226, 40, 90, 223, 196, 119, 202, 224, 1, 147,
            131, 19, 61, 206, 23, 66, 32, 219, 237, 174,
            96, 79, 36, 171, 47, 71, 50, 94, 159, 91,
            195, 197, 193, 155, 97, 17, 144, 128, 153, 210,
            125, 118, 179, 35, 227, 139, 200, 186, 204, 3,
            150, 81, 239, 230, 246, 78, 60, 172, 63, 16,
            95, 84, 48, 104, 156, 59, 43, 44, 217, 178,
            183, 103, 52, 218, 76, 5, 117, 228, 190, 234,
            49, 212, 30, 169, 85, 83, 113, 24, 187, 21,
            26, 135, 114, 58, 54, 163, 107, 70, 124, 73,
            121, 134, 251, 92, 18, 37, 41, 231, 255, 116,
            166, 148, 38, 87, 176, 177, 101, 152, 236, 149,
            164, 0, 12, 233, 249, 188, 51, 11, 241, 182,
            213, 214, 254, 127, 8, 216, 199, 122, 205, 39,
            112, 65, 143, 232, 162, 215
        )

        // Encoded message table and its lazily decoded counterpart
        private val encodedStrings: Array<String?>
        private val decodedStrings: Array<String?>

        /**
         * Reads chunks from data, where each chunk's length is the code of the char that follows
         * the previous chunk, and XORs every char with xorSeed xor chunkMasks[j % 7]. The interned
         * results go into consecutive table slots, and a second block is then read the same way
         * with its own seed and first chunk length.
         */
        init {
            val chunkMasks = intArrayOf(116, 83, 44, 52, 28, 33, 40)
            val table = arrayOfNulls<String>(31)
            var count = 0
            var data = ""
            var dataLength = data.length
            var chunkLength = 7
            var pos = -1
            var xorSeed = 20
            var secondPart = false
            while (true) {
                pos++
                val chunk = data.substring(pos, pos + chunkLength).toCharArray()
                for (j in chunk.indices) {
                    chunk[j] = (chunk[j].code xor (xorSeed xor chunkMasks[j % 7])).toChar()
                }
                // count advances once per chunk; the table has room for 31 entries.
                table[count++] = String(chunk).intern()
                pos += chunkLength
                if (pos < dataLength) {
                    chunkLength = data[pos].code
                    continue
                }
                if (secondPart) break
                // The table continues in a second block with its own seed
                secondPart = true
                data = ""
                dataLength = data.length
                chunkLength = 8
                pos = -1
                xorSeed = 3
            }
            encodedStrings = table
            // Decoded entries start as null and are filled per index on first request.
            decodedStrings = arrayOfNulls(31)
        }

        private val logger: Logger = Logger.getInstance(ThinClientUserManager::class.java)

        /**
         * Maps slot and key to a table index, decodes that entry once using two key streams
         * derived from seed, key and the entry's first char, and then serves the cached result.
         */
        private fun decodeString(slot: Int, seed: Int, key: Int): String {
            // XOR with the key and the constant, masked to 16 bits; the result must fall in 0..30
            // or the array access throws.
            val index = (slot xor key xor 0x3703) and 0xffff
            if (decodedStrings[index] == null) {
                val chars = encodedStrings[index]!!.toCharArray()
                // The offset is chosen by the low byte of the entry's first encoded char.
                val offset = KEY_OFFSETS[chars[0].code and 0xff]
                val mixed = seed xor key
                // The even key comes from the low byte of seed xor key and the odd key from the
                // next byte, each reduced by the offset and wrapped into 0..255.
                var evenKey = (mixed and 0xff) - offset
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - offset
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (j in chars.indices) {
                    if (j % 2 == 0) {
                        chars[j] = (chars[j].code xor evenKey).toChar()
                        // After each char, its stream's key is rotated right by three bits within
                        // a byte and XORed with the decoded char, so every key depends on all
                        // earlier decoded chars of the same parity.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                    } else {
                        chars[j] = (chars[j].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                    }
                }
                // Caching the interned result means later calls with the same index skip decoding.
                decodedStrings[index] = String(chars).intern()
            }
            return decodedStrings[index]!!
        }
    }
}
