package app.zonal.ui.navigation

object ZonalRoute {
    const val Home = "home"
    const val Workouts = "workouts"
    const val About = "about"
    const val Settings = "settings"
    const val Zones = "zones"
    const val Live = "live"
    const val History = "history"

    // The permission screen; the argument names where to go afterwards.
    const val Permissions = "permissions?next={next}"

    /**
     * next is inserted unescaped, so it must not contain ?, & or /.
     */
    fun permissions(next: String) = "permissions?next=$next"

    const val Privacy = "privacy"

    const val Summary = "summary/{sessionId}?saved={saved}"

    /**
     * For example, summary(42, true) gives "summary/42?saved=true".
     */
    fun summary(sessionId: Long, saved: Boolean) = "summary/$sessionId?saved=$saved"

    /**
     * The editor. Without an id the planId argument is left empty.
     */
    const val PlanEditor = "plan_editor?planId={planId}"

    /**
     * A null id gives "plan_editor?planId=", an empty argument matching PlanEditor.
     */
    fun planEditor(planId: Long? = null) = "plan_editor?planId=${planId ?: ""}"

    const val Licences = "licences"
}
