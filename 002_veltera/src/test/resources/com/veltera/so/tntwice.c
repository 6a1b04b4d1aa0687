/* The test's own shared library (DynamicCallTest builds it with gcc). */
int tn_twice(int n) {
	return 2 * n;
}
