// Stand-in for a rating-dialog library whose names are obfuscated: what the dialog reports.
package g.e.a.j

interface b {
    /** Submitted with a comment. */
    fun j(rate: Int, comment: String)

    /** Submitted without a comment. */
    fun c(rate: Int)

    /** "Later". */
    fun f()

    /** "Cancel": not asked again. */
    fun h()
}
