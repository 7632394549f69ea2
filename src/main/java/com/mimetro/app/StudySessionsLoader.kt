package com.mimetro.app

// Click handler that opens the study sessions tab.
internal fun StudySessionsLoader(model: NativeModel): () -> Unit = {
    model.load("study_sessions")
}
