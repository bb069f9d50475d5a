package cc.axyz.obrolio.mcp.board

// Names under which the board parts are declared; each stands for one marker interface.
typealias Board = BoardMarkerA
typealias BoardFeature = BoardMarkerA
typealias BoardHandler = BoardMarkerB
typealias BoardCallback = BoardMarkerC
typealias BoardListener = BoardMarkerQ
typealias BoardObserver = BoardMarkerR
