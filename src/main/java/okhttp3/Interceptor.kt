/*
 * A single-method interface that turns a chain's request into a Response, so a lambda can
 * implement it; the Chain supplies the request, proceed and call, and intercept and proceed may
 * throw IOException.
 */
package okhttp3

import java.io.IOException

fun interface Interceptor {
	@Throws(IOException::class)
	fun intercept(chain: Chain): Response

	interface Chain {
		fun request(): Request

		@Throws(IOException::class)
		fun proceed(request: Request): Response

		fun call(): Call
	}

	companion object
}
