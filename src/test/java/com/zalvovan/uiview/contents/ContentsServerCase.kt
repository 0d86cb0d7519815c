package com.zalvovan.uiview.contents

import com.zalvovan.TestSdk
import com.zalvovan.stub.ContentsEndpoints
import com.zalvovan.stub.PlatformServer
import com.zalvovan.uiview.WebViewTests
import org.junit.After
import org.junit.Before

/** Test base of the screens with their own server calls: the stand-in server, its screens' state, the kit reset. */
abstract class ContentsServerCase {
    protected lateinit var server: PlatformServer
    protected lateinit var state: ContentsEndpoints

    @Before
    fun startServer() {
        server = TestSdk.server()
        state = ContentsEndpoints.of(server)
        WebViewTests.reset()
    }

    @After
    fun stopServer() = server.stop()
}
