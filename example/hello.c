#include <stdio.h>

int main(void)
{
    printf("Hello from Premake\n");
    return 0;
}
