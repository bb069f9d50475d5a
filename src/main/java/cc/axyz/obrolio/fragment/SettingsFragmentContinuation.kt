package cc.axyz.obrolio.fragment
