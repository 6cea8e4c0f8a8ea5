solution "hello"
    configurations { "Release" }
    project "hello"
        kind "ConsoleApp"
        language "C"
        files { "hello.c" }
