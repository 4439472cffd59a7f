package ru.privelor.app.data

/**
 * Immutable screen state in which every field has a default, so DiscordUiState() is a complete
 * starting state and changes are made with copy() on the fields that differ. As a data class, it
 * compares every field in equals(), so two states with the same values are equal. That is why
 * chatJumpNonce sits next to chatJumpMessageId: changing the nonce makes a repeat jump to the same
 * message give an unequal state. Collections default to empty rather than null, so readers never
 * need null checks on them. Nullable fields such as room, replyTo and peerTypingNick use null to
 * mean "none". The Boolean flags ending in Loading, Searching, Sending or Creating each track one
 * request in progress, and each starts as false.
 */
data class DiscordUiState(
    val conn: ConnState = ConnState.Idle,
    val error: String? = null,
    /** Требуется регистрация клиента. */
    val registrationRequired: Boolean = false,
    val me: AuraUser? = null,
    val friends: List<AuraUser> = emptyList(),
    val pending: List<AuraUser> = emptyList(),
    val incoming: List<AuraUser> = emptyList(),
    /** Участники текущей комнаты. */
    val members: List<AuraUser> = emptyList(),
    val dms: List<AuraDm> = emptyList(),
    val pane: DiscordPane = DiscordPane.Home,
    val friendsTab: FriendsTab = FriendsTab.Online,
    val room: AuraRoom? = null,
    val chatTitle: String = "",
    val chatAvatarUrl: String? = null,
    /** Для DM: id собеседника. */
    val chatPeerId: String? = null,
    val chatOfficial: Boolean = false,
    /** Текущий открытый room — это группа. */
    val chatIsGroup: Boolean = false,
    /** Текущий открытый DM-id (для DM-чата). */
    val chatDmId: String? = null,
    /** Активный интерфейс мессенджера (discord/telegram). */
    val preferredInterface: String = "discord",
    val messages: List<AuraMessage> = emptyList(),
    val draft: String = "",
    /** Черновики композера по id комнаты/DM. */
    val draftsByChannel: Map<String, String> = emptyMap(),
    /** Сообщение в режиме ответа; null — обычный композер. */
    val replyTo: AuraReplyTo? = null,
    /** 1:1 / группа: ник собеседника, если он сейчас печатает. null — никто не печатает. */
    val peerTypingNick: String? = null,
    /** 1:1: активность собеседника в композере. */
    val peerComposerActivity: String? = null,
    /** Активности композера по комнатам. */
    val typingByRoom: Map<String, Map<String, RoomComposerActivity>> = emptyMap(),
    val unreadDividerMessageId: String? = null,
    val unreadDividerPending: Boolean = false,
    /** Сохранять позицию чата при открытии комнаты. */
    val keepChatPlace: Boolean = false,
    /** Id сообщения-якоря позиции чата. */
    val chatPlaceMessageId: String? = null,
    val chatPlaceOffset: Int = 0,
    val chatPlaceAtTail: Boolean = false,
    val chatMissedBelow: Int = 0,
    /** Непрочитанные DM. */
    val unreadDms: List<UnreadDm> = emptyList(),
    /** Ввод «Добавить в друзья», фидбэк и результат live-поиска. */
    val addFriendDraft: String = "",
    val addFriendFeedback: String? = null,
    val addFriendFeedbackError: Boolean = false,
    val addFriendSending: Boolean = false,
    val addFriendSearching: Boolean = false,
    val addFriendResults: List<AuraUser> = emptyList(),
    val addFriendSentIds: Set<String> = emptySet(),
    val addFriendSentNicks: Set<String> = emptySet(),
    /** Модалка «Добавить в друзья». */
    val showAddFriend: Boolean = false,
    /** Поиск сообщений текущей группы: строка запроса, режим сортировки (newest/best),
     *  результаты и общее число совпадений. */
    val chatSearchQuery: String = "",
    val chatSearchSort: String = "newest",
    val chatSearchHits: List<AuraMessage> = emptyList(),
    val chatSearchTotal: Int = 0,
    val chatSearchSearching: Boolean = false,
    /** Прыжок к сообщению из результатов поиска. nonce — чтобы повторный прыжок в то
     *  же сообщение тоже сработал. */
    val chatJumpMessageId: String? = null,
    val chatJumpNonce: Int = 0,
    /** Pinned-сообщения текущей комнаты. */
    val roomPins: List<AuraMessage> = emptyList(),
    /** Есть ли ещё более старые сообщения. */
    val historyHasMore: Boolean = false,
    /** Идёт подгрузка более старых сообщений. */
    val historyLoading: Boolean = false,
    /** Идёт обновление чата. */
    val chatRefreshing: Boolean = false,
    val toast: String? = null,
    /** A short confirmation to show once, such as a saved profile. */
    val notice: String? = null,
    /** An opened chat waits for the server's page. */
    val chatLoading: Boolean = false,
    val lastSeenByUserId: Map<String, Long> = emptyMap(),
    val idleSinceByUserId: Map<String, Long> = emptyMap(),
    val peerReadAtByChannel: Map<String, Long> = emptyMap(),
    val messageReaders: List<AuraMessageReader> = emptyList(),
    val messageReadersMessageId: String? = null,
    val messageReadersLoading: Boolean = false,
    val messageReadersError: String? = null,
    /** Результаты поиска людей. */
    val tgPeopleResults: List<AuraUser> = emptyList(),
    val tgPeopleSearching: Boolean = false,
    /** Результаты поиска групп и каналов. */
    val tgChannelsResults: List<AuraChannelHit> = emptyList(),
    val tgChannelsSearching: Boolean = false,
    /** Идёт создание группы. */
    val creatingGroup: Boolean = false,
    /** Идёт создание invite-ссылки на аккаунт. */
    val accountInviteCreating: Boolean = false,
    /** Медиа диалога: id комнаты, в которой открыт экран,
     *  и загруженные сообщения с медиа. */
    val sharedMediaRoomId: String? = null,
    val sharedMedia: List<AuraMessage> = emptyList(),
    val sharedMediaLoading: Boolean = false,
)
