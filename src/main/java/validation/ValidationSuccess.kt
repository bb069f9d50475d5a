package validation

import com.google.common.primitives.b_2

object ValidationSuccess : b_2()
