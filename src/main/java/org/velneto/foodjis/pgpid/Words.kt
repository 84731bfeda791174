package org.velneto.foodjis.pgpid

/**
 * Localized text source for the modules that have no Android Context of their own.
 * Both functions must be set before use; the defaults throw.
 */
internal object Words {
    /**
     * Volatile so a function installed on one thread is seen by callers on any other thread.
     */
    @Volatile
    var text: (Int, Array<out Any?>) -> String = { id, _ ->
        error("Words not set up: string $id")
    }

    @Volatile
    var plural: (Int, Int, Array<out Any?>) -> String = { id, _, _ ->
        error("Words not set up: plurals $id")
    }

    fun of(id: Int, vararg args: Any?): String = text(id, args)

    fun count(id: Int, count: Int, vararg args: Any?): String = plural(id, count, args)
}
