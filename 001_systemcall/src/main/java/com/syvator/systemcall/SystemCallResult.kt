package com.syvator.systemcall

sealed class SystemCallResult {
    data class Success(
        val stdout: String,
        val stderr: String? = null
    ) : SystemCallResult() {
        override fun success() = true
    }

    sealed class Failure : SystemCallResult() {
        abstract val error: Throwable

        /**
         * A single shared instance; each read of error builds a new exception.
         */
        object Timeout : Failure() {
            // Qualified so it does not resolve to the nested Failure.Exception class
            override val error: Throwable
                get() = java.lang.Exception(toString())

            override fun success() = false
        }

        data class Exception(override val error: Throwable) : Failure() {
            override fun success() = false
        }

        data class ExitCode(
            val exitCode: Int,
            val stdout: String,
            val stderr: String
        ) : Failure() {
            /**
             * The message comes from the data-class toString, so it includes exitCode, stdout and
             * stderr.
             */
            override val error: Throwable
                get() = java.lang.Exception(toString())

            override fun success() = exitCode == 0
        }
    }

    abstract fun success(): Boolean

    /**
     * Runs the action only for a Failure and returns this, so onSuccess can be chained.
     */
    suspend fun onFailure(action: suspend (Failure) -> Unit): SystemCallResult {
        if (this is Failure) {
            action(this)
        }
        return this
    }

    suspend fun onSuccess(action: suspend (Success) -> Unit): SystemCallResult {
        if (this is Success) {
            action(this)
        }
        return this
    }
}
