package org.mibetec.mibetec.platform

/** Result of a C# run; status is ok, fail, timeout or unavailable. */
data class CSharpRun(val status: String, val output: String)
