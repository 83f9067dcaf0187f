package com.syvarix.pusula.ui
