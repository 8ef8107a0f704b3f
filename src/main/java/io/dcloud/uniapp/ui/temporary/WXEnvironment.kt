package io.dcloud.uniapp.ui.temporary

class WXEnvironment {
    companion object {



        /*
         * design draft view port width
         * */
        var viewProt = 750f


    }
}
