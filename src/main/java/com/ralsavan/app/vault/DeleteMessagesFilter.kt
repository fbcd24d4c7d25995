package com.ralsavan.app.vault

/** Matches messages whose id is in [wanted]. */
internal class DeleteMessagesFilter(private val wanted: HashSet<String>) : (Message) -> Boolean {
    /**
     * HashSet keeps each lookup constant-time however many ids are wanted.
     */
    override fun invoke(m: Message): Boolean = m.id in wanted
}
