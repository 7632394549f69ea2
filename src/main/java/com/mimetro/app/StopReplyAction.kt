/*
 * Function object that calls stopReply on the given model when invoked.
 */
package com.mimetro.app

internal class StopReplyAction(private val model: MerakliMobileModel) : () -> Unit {
    override fun invoke() = model.stopReply()
}
