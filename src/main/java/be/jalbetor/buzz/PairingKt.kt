package be.jalbetor.buzz
